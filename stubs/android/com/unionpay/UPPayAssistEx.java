/*
 * Stand-in for UnionPay's UPPayAssistEx (com.unionpay), not the real SDK: a billing stand-in. There
 * is no UnionPay plugin or phone-wallet (SE) service here: the SE query answers with an error, and
 * a payment starts nothing and returns PLUGIN_NOT_FOUND, so the app is never told it was paid.
 */
package com.unionpay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UPPayAssistEx {
    public static final int PLUGIN_NOT_FOUND = -1;

    public static void getSEPayInfo(Context context, final UPQuerySEPayInfoCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(null, null, String.valueOf(PLUGIN_NOT_FOUND), "no phone-wallet pay service");
            }
        });
    }

    public static int startPay(Context context, String spId, String sysProvider, String tn, String mode) {
        return PLUGIN_NOT_FOUND;
    }

    public static int startSEPay(Context context, String spId, String sysProvider, String tn, String mode,
                                 String seType) {
        return PLUGIN_NOT_FOUND;
    }
}
