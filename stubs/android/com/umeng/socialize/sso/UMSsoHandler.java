/*
 * Stand-in for Umeng social's UMSsoHandler (com.umeng.socialize.sso), not the real SDK: a
 * platform's sign-in handler; there is no platform app to hand over to.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {

    public void addToSocialSDK() {
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
