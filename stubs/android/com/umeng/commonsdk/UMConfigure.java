/*
 * Stand-in for Umeng's UMConfigure (com.umeng.commonsdk), not the real SDK: there is no analytics
 * service to set up.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
