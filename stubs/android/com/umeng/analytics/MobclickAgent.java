/*
 * Stand-in for Umeng analytics' MobclickAgent (com.umeng.analytics), not the real SDK: the real
 * one reports page visits to its maker's servers; this records and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public enum EScenarioType {
        E_UM_NORMAL
    }

    public static void setScenarioType(Context context, EScenarioType type) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
