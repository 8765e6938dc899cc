/*
 * Replacement for afinal's AjaxParams (net.tsz.afinal.http): the form fields of one FinalHttp post,
 * kept in the order they are put, because the app signs them in that map.
 */
package net.tsz.afinal.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class AjaxParams {
    private final Map<String, String> urlParams = new LinkedHashMap<String, String>();

    public void put(String key, String value) {
        if (key != null && value != null) {
            urlParams.put(key, value);
        }
    }

    public Map<String, String> getUrlParams() {
        return urlParams;
    }
}
