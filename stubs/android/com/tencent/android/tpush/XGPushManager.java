/*
 * Stand-in for Tencent XG push's XGPushManager (com.tencent.android.tpush), not the real SDK: there
 * is no push server here. registerPush gives the device a token made and kept on this device, and
 * answers, like unregisterPush, through a broadcast to the app's own XGPushBaseReceiver, which the
 * manifest registers for ACTION_FEEDBACK.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_TOKEN = "token";
    static final String TYPE_REGISTER = "register";
    static final String TYPE_UNREGISTER = "unregister";

    public static void registerPush(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("xg_push_stand_in", Context.MODE_PRIVATE);
        String token = prefs.getString(EXTRA_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(EXTRA_TOKEN, token).apply();
        }
        feedback(context, new Intent(ACTION_FEEDBACK).putExtra(EXTRA_TYPE, TYPE_REGISTER).putExtra(EXTRA_TOKEN, token));
    }

    public static void unregisterPush(Context context) {
        feedback(context, new Intent(ACTION_FEEDBACK).putExtra(EXTRA_TYPE, TYPE_UNREGISTER));
    }

    private static void feedback(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
