/*
 * Stand-in for Umeng social's UMWXHandler (com.umeng.socialize.weixin.controller), not the real
 * SDK: the WeChat handler, for chats or, with setToCircle(true), Moments.
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

    public UMWXHandler(Context context, String appId, String appSecret) {
    }

    public void setToCircle(boolean toCircle) {
    }
}
