/*
 * Parses the synchronous Alipay result string into its resultStatus and result values. For each
 * key it finds the key={ marker and reads up to the closing brace.
 */
package com.ralrilia.filmfly.film.alipay;

import android.text.TextUtils;

/**
 * 支付宝同步返回的结果, 格式为 resultStatus={...};memo={...};result={...}
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        resultStatus = getValue(rawResult, "resultStatus");
        result = getValue(rawResult, "result");
    }

    private static String getValue(String content, String key) {
        String prefix = key + "={";
        int start = content.indexOf(prefix);
        if (start < 0) {
            return null;
        }
        start += prefix.length();
        // The value ends at the next "};". The last field has no trailing semicolon, so the last
        // "}" in the string is used instead.
        int end = content.indexOf("};", start);
        if (end < 0) {
            end = content.lastIndexOf("}");
        }
        return end < start ? null : content.substring(start, end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
