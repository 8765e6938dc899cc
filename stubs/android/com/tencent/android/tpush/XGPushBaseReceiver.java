/*
 * Stand-in for Tencent XG push's XGPushBaseReceiver (com.tencent.android.tpush), not the real SDK:
 * turns the stand-in XGPushManager's feedback broadcasts into onRegisterResult and
 * onUnregisterResult. No push server sends messages, so the other callbacks are only called by a
 * test.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!XGPushManager.ACTION_FEEDBACK.equals(intent.getAction())) {
            return;
        }
        String type = intent.getStringExtra(XGPushManager.EXTRA_TYPE);
        if (XGPushManager.TYPE_REGISTER.equals(type)) {
            onRegisterResult(context, 0, new XGPushRegisterResult(intent.getStringExtra(XGPushManager.EXTRA_TOKEN)));
        } else if (XGPushManager.TYPE_UNREGISTER.equals(type)) {
            onUnregisterResult(context, 0);
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);
}
