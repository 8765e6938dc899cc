/*
 * Stand-in for Umeng social's UMQQSsoHandler (com.umeng.socialize.sso), not the real SDK.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {

    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
    }
}
