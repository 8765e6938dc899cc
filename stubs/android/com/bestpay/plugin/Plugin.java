/*
 * Stand-in for BestPay's Plugin (com.bestpay.plugin), not the real SDK: a billing stand-in. There
 * is no BestPay here, so pay() starts nothing and nothing is paid.
 */
package com.bestpay.plugin;

import android.content.Context;

import java.util.Hashtable;

public class Plugin {

    public static void pay(Context context, Hashtable<String, String> order) {
    }
}
