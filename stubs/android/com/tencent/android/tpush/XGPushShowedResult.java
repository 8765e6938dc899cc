/*
 * Stand-in for Tencent XG push's XGPushShowedResult (com.tencent.android.tpush), not the real SDK:
 * a notification that was shown; only a test makes one.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
