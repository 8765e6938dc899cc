/*
 * Stand-in for Alipay's PayTask (com.alipay.sdk.app), not the real SDK: a billing stand-in. There
 * is no Alipay here, so pay() answers resultStatus 6001 (the user cancelled) and nothing is paid.
 * Only a test may call setPaid(true) (the app never does); pay() then answers 9000.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile boolean paid;

    /** Test hook only. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        if (paid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={user cancelled};result={}";
    }
}
