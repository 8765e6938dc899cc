/*
 * Stand-in for Tencent XG push's XGPushTextMessage (com.tencent.android.tpush), not the real SDK:
 * a pushed message, which only a test makes.
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {
    private final String customContent;

    public XGPushTextMessage(String customContent) {
        this.customContent = customContent;
    }

    public String getCustomContent() {
        return customContent;
    }

    @Override
    public String toString() {
        return "XGPushTextMessage [customContent=" + customContent + "]";
    }
}
