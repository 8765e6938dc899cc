/*
 * Stand-in for the CCB pay SDK's MainWebActivity (com.ccb.companybank), not the real SDK: a billing
 * stand-in. The bank's pay page cannot be had here, so the activity closes at once and nothing is
 * paid.
 */
package com.ccb.companybank;

import android.app.Activity;
import android.os.Bundle;

public class MainWebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
