/*
 * Replacement for the callback of the app's afinal fork (net.tsz.afinal.http): FinalHttp calls
 * onSuccess with the response body as a String, or onFailure with the error, the HTTP status code
 * (0 when there was none) and a message, always on the main thread.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

    public void onSuccess(Object t, Object... extra) {
    }

    public void onFailure(Exception t, Object... extra) {
    }
}
