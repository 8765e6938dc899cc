/*
 * Stand-in for Umeng social's SocializeConfig (com.umeng.socialize.bean), not the real SDK: no
 * sign-in handler ever waits for an activity result.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
