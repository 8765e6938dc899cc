/*
 * Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi), not the real SDK: a
 * billing stand-in. WeChat counts as not installed, so the app pays nothing through it. A test may
 * call setWXAppInstalled(true) (the app never does); a request is then taken but no WeChat answers
 * it, so it still pays nothing.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {
    private static volatile boolean installed;

    /** Test hook only. */
    public static void setWXAppInstalled(boolean isInstalled) {
        installed = isInstalled;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return installed;
            }

            @Override
            public boolean isWXAppInstalled() {
                return installed;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return installed;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return installed;
            }
        };
    }
}
