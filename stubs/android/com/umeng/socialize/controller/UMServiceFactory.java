/*
 * Stand-in for Umeng social's UMServiceFactory (com.umeng.socialize.controller), not the real SDK.
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {

    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService();
    }
}
