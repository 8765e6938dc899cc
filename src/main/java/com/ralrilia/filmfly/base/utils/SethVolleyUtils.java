/*
 * Wraps one process-wide Volley RequestQueue: each public method builds a SethGsonRequest or
 * StringRequest, adds it to that queue and returns it. Form posts are signed first: noncestr goes
 * into the map, and sign1 is then computed over the map. JSON and string posts send the caller's
 * string unchanged as the UTF-8 body, with no signing. GET appends the URL-encoded map to the URL.
 * Every builder sets caching itself, and overloads without a shouldCache argument turn it off.
 */
package com.ralrilia.filmfly.base.utils;

import cn.com.dordaren.base.app.BaseApp;
import cn.com.dordaren.base.util.LogUtil;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.entity.BaseResponse;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * volley 简易封装方法
 */
public class SethVolleyUtils {
    private static final String TAG = "SethVolleyUtils";

    /**
     * 实例化RequestQueue
     */
    private static RequestQueue mQueue = Volley.newRequestQueue(BaseApp
            .getInstance());

    /**
     * 清除指定请求的缓存
     * 
     * @param url
     *            需要清除缓存的请求地址
     */
    public static void clearCache(String url) {
        // Removes the cache entry stored under exactly this key; if there is none, nothing
        // happens.
        if (mQueue.getCache().get(url) != null) {
            mQueue.getCache().remove(url);
        }
    }

    /**
     * post请求
     */
    public static StringRequest post(String url, Map<String, String> params,
            Response.Listener<String> stringListener, Response.ErrorListener errorListener) {
        // app_key is added only when the caller passes null. A caller's map is used as given, must
        // be mutable, and afterwards holds noncestr and sign1.
        if (params == null) {
            params = new HashMap<String, String>();
            params.put("app_key", AppInterface.APP_KEY);
        }
        // Order matters: sign1 is computed after noncestr is in the map, so the signature covers
        // the nonce. Swapping the two lines would sign without it.
        params.put("noncestr", CommonUtil.getRandomString());
        params.put("sign1", CommonUtil.getSignValue(params));
        StringRequest stringRequest = getStringRequest(Request.Method.POST, url,
                params, stringListener, errorListener);

        // The request is already queued when it is returned.
        mQueue.add(stringRequest);
        return stringRequest;
    }

    /**
     * post请求
     */
    public static <T> SethGsonRequest<T> post(String url,
            Map<String, String> params, Type type,
            Response.Listener<BaseResponse<T>> listener, Response.ErrorListener errorListener,
            boolean shouldCache) {
        // Same signing steps as the StringRequest post; caching follows shouldCache.
        if (params == null) {
            params = new HashMap<String, String>();
            params.put("app_key", AppInterface.APP_KEY);
        }
        params.put("noncestr", CommonUtil.getRandomString());
        params.put("sign1", CommonUtil.getSignValue(params));
        SethGsonRequest<T> gsonRequest = getSethGsonRequest(Request.Method.POST, url,
                params, type, listener, errorListener, shouldCache);

        mQueue.add(gsonRequest);
        return gsonRequest;
    }

    /**
     * Same as the overload above, with caching off.
     */
    public static <T> SethGsonRequest<T> post(String url,
            Map<String, String> params, Type type,
            Response.Listener<BaseResponse<T>> listener, Response.ErrorListener errorListener) {
        if (params == null) {
            params = new HashMap<String, String>();
            params.put("app_key", AppInterface.APP_KEY);
        }
        params.put("noncestr", CommonUtil.getRandomString());
        params.put("sign1", CommonUtil.getSignValue(params));
        SethGsonRequest<T> gsonRequest = getSethGsonRequest(Request.Method.POST, url,
                params, type, listener, errorListener, false);

        mQueue.add(gsonRequest);
        return gsonRequest;
    }

    /**
     * Sends params unchanged as a JSON body; unlike post, no app_key, noncestr or sign1 is added.
     */
    public static <T> SethGsonRequest<T> postJson(String url, String params,
            Type type, Response.Listener<BaseResponse<T>> listener,
            Response.ErrorListener errorListener, boolean shouldCache) {
        SethGsonRequest<T> gsonRequest = getSethGsonRequest(Request.Method.POST, url,
                params, type, listener, errorListener, shouldCache);

        mQueue.add(gsonRequest);
        return gsonRequest;
    }

    /**
     * Same as the overload above, with caching off.
     */
    public static <T> SethGsonRequest<T> postJson(String url, String params,
            Type type, Response.Listener<BaseResponse<T>> listener,
            Response.ErrorListener errorListener) {
        SethGsonRequest<T> gsonRequest = getSethGsonRequest(Request.Method.POST, url,
                params, type, listener, errorListener, false);

        mQueue.add(gsonRequest);
        return gsonRequest;
    }

    /**
     * 自定义StringRequest
     */
    private static StringRequest getStringRequest(int method, String url,
            final Map<String, String> params, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        // The captured map is read only when Volley asks for the params, so changes made after
        // queuing but before sending still go out. A copy is returned, and a null map falls back
        // to Volley's default.
        StringRequest stringRequest = new StringRequest(method, url, listener,
                errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                if (params == null)
                    return super.getParams();
                else
                    return new HashMap<String, String>(params);
            }

            @Override
            public String getPostBodyContentType() {
                return super.getPostBodyContentType();
            }
        };
        // Form-encoded string posts are never cached.
        stringRequest.setShouldCache(false);
        return stringRequest;
    }

    private static <T> SethGsonRequest<T> getSethGsonRequest(int method,
            String url, final Map<String, String> params, Type type,
            Response.Listener<BaseResponse<T>> listener, Response.ErrorListener errorListener,
            final boolean ShouldCache) {
        // The map variant logs the URL and then the params on each getParams call, and hands
        // Volley a fresh copy.
        LogUtil.d(TAG, url);
        SethGsonRequest<T> gsonRequest = new SethGsonRequest<T>(method, url,
                type, listener, errorListener) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                if (params == null)
                    return super.getParams();
                else {
                    LogUtil.d(TAG, params.toString());
                    return new HashMap<String, String>(params);
                }
            }

        };
        gsonRequest.setShouldCache(ShouldCache);
        return gsonRequest;
    }

    /**
     * String variant: the body is the UTF-8 bytes of params with content type application/json.
     * Because getBody is overridden, getParams plays no part in the body.
     */
    private static <T> SethGsonRequest<T> getSethGsonRequest(int method,
            String url, final String params, Type type,
            Response.Listener<BaseResponse<T>> listener, Response.ErrorListener errorListener,
            final boolean ShouldCache) {
        LogUtil.d(TAG, url);
        SethGsonRequest<T> gsonRequest = new SethGsonRequest<T>(method, url,
                type, listener, errorListener) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    LogUtil.d("Params", params);
                    return params.getBytes("UTF-8");

                } catch (UnsupportedEncodingException e) {
                    // Java guarantees UTF-8 support, so this branch is not expected to run.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

        };
        gsonRequest.setShouldCache(ShouldCache);
        return gsonRequest;
    }

    /**
     * 获取请求队列
     */
    public static RequestQueue getQueue() {
        // Returns the same queue that every method here adds to.
        return mQueue;
    }

    /**
     * get请求
     */
    public static <T> SethGsonRequest<T> get(String url,
            Map<String, String> params, Type type,
            Response.Listener<BaseResponse<T>> listener, Response.ErrorListener errorListener) {
        // Example: the map {id=5, q=a b} yields "&id=5&q=a+b", which is glued right after url, so
        // it joins a query string the url already carries. GET requests are not signed.
        SethGsonRequest<T> gsonRequest = getSethGsonRequest(Request.Method.GET, url
                + getParams(params), params, type, listener, errorListener,
                false);
        mQueue.add(gsonRequest);
        return gsonRequest;
    }

    /**
     * 将参数以utf-8编码后拼接为"&key=value"形式
     */
    private static String getParams(Map<String, String> params) {
        StringBuffer param = new StringBuffer("");
        try {
            // Each entry adds '&', the encoded key, '=' and the encoded value, so an empty map
            // gives "" and any other map gives text that starts with '&'. An encoding failure
            // stops the loop and returns what was built so far.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                param.append('&');
                param.append(URLEncoder.encode(entry.getKey(), "utf-8"));
                param.append('=');
                param.append(URLEncoder.encode(entry.getValue(), "utf-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return param.toString();
    }

    /**
     * Same raw-body approach as postJson, but labelled form-urlencoded, so params must already be
     * encoded key=value pairs joined by '&'.
     */
    public static <T> SethGsonRequest<T> postString(String url, String params,
            Type type, Response.Listener<BaseResponse<T>> listener,
            Response.ErrorListener errorListener) {
        SethGsonRequest<T> gsonRequest = getSethStringRequest(Request.Method.POST,
                url, params, type, listener, errorListener, false);

        mQueue.add(gsonRequest);
        return gsonRequest;
    }

    public static <T> SethGsonRequest<T> postString(String url, String params,
            Type type, Response.Listener<BaseResponse<T>> listener,
            Response.ErrorListener errorListener, boolean shouldCache) {
        SethGsonRequest<T> gsonRequest = getSethStringRequest(Request.Method.POST, url,
                params, type, listener, errorListener, shouldCache);

        mQueue.add(gsonRequest);
        return gsonRequest;
    }

    private static <T> SethGsonRequest<T> getSethStringRequest(int method,
            String url, final String params, Type type,
            Response.Listener<BaseResponse<T>> listener, Response.ErrorListener errorListener,
            final boolean ShouldCache) {
        LogUtil.d(TAG, url);
        SethGsonRequest<T> gsonRequest = new SethGsonRequest<T>(method, url,
                type, listener, errorListener) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    LogUtil.d("Params", params);
                    return params.getBytes("UTF-8");

                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public String getBodyContentType() {
                // The string is neither encoded nor signed here; only the header tells the server
                // how to read it.
                return "application/x-www-form-urlencoded";
            }

        };
        gsonRequest.setShouldCache(ShouldCache);
        return gsonRequest;
    }

}
