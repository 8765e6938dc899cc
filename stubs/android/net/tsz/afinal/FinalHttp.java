/*
 * Replacement for afinal's FinalHttp (net.tsz.afinal): post() sends the params as a UTF-8 form over
 * HttpURLConnection on a worker thread and answers the callback on the main looper.
 */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Each post sends its form once, on a new thread of its own, and hands the body or the error to
 * the callback through the main looper. afinal's FinalHttp instead runs requests on a shared
 * thread pool through Apache HttpClient with a retry handler, so nothing here is pooled or
 * retried.
 */
public class FinalHttp {
    private static final int TIMEOUT = 30 * 1000;

    public <T> void post(final String url, final AjaxParams params, final AjaxCallBack<T> callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                String body = null;
                Exception error = null;
                HttpURLConnection conn = null;
                try {
                    byte[] form = encode(params).getBytes("UTF-8");
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(form);
                    out.close();
                    code = conn.getResponseCode();
                    body = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
                    if (code < 200 || code >= 300) {
                        error = new IOException("HTTP " + code + " from " + url);
                    }
                } catch (Exception e) {
                    error = e;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                deliver(callBack, code, body, error);
            }
        }).start();
    }

    private static void deliver(final AjaxCallBack<?> callBack, final int code, final String body,
                                final Exception error) {
        if (callBack == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callBack.onSuccess(body);
                } else {
                    callBack.onFailure(error, code, error.getMessage());
                }
            }
        });
    }

    private static String encode(AjaxParams params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.getUrlParams().entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
