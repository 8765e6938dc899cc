/*
 * Stand-in for Bugly's CrashReport (com.tencent.bugly.crashreport), not the real SDK: the real one
 * uploads crashes to its maker's servers; this installs nothing and sends nothing.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}
