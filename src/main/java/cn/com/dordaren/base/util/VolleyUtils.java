/*
 * Wraps one shared Volley request queue for string requests, typed requests and image display.
 * Each public call builds a request through a private factory, sets its caching, adds it to the
 * queue and returns it, which lets the caller cancel it. The queue is built from the application
 * instance when the class loads, so this class must not be touched before BaseApp.onCreate has
 * run.
 */
package cn.com.dordaren.base.util;

import android.widget.ImageView;

import cn.com.dordaren.base.app.BaseApp;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class VolleyUtils {
	
	private static final String TAG = "VolleyUtils";

	private static RequestQueue mQueue;

	static {
		mQueue = Volley.newRequestQueue(BaseApp.getInstance());
	}

	/**
	 * GET
	 */
	public static StringRequest get(String url, final Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		StringRequest request = getStringRequest(Request.Method.GET, url, params, listener, errorListener);
		mQueue.add(request);
		return request;
	}

	/**
	 * POST string
	 */
	public static StringRequest post(String url, final Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		StringRequest request = getStringRequest(Request.Method.POST, url, params, listener, errorListener);
		mQueue.add(request);
		return request;
	}

	/**
	 * POST String for T
	 */
	public static <T> GsonRequest<T> post(String url, final Map<String, String> params, final Type type,
										  final Response.Listener<T> listener, Response.ErrorListener errorListener, boolean shouldCache) {
		GsonRequest<T> request = getGsonRequest(Request.Method.POST, url, params, type, listener, errorListener, shouldCache);
		mQueue.add(request);
		return request;
	}

	public static <T> GsonRequest<T> post(String url, final Map<String, String> params, final Type type,
										  final Response.Listener<T> listener, Response.ErrorListener errorListener) {
		// Same as the overload above, with caching turned off.
		GsonRequest<T> request = getGsonRequest(Request.Method.POST, url, params, type, listener, errorListener, false);
		mQueue.add(request);
		return request;
	}

	/**
	 * Sends the string as a raw JSON body instead of form parameters, and passes the type on to
	 * GsonRequest.
	 */
	public static <T> GsonRequest<T> postJson(String url, final String body, final Type type, final Response.Listener<T> listener, Response.ErrorListener errorListener, boolean shouldCache) {
		GsonRequest<T> request = getGsonRequest(Request.Method.POST, url, body, type, listener, errorListener, shouldCache);
		mQueue.add(request);
		return request;
	}

	public static <T> GsonRequest<T> postJson(String url, final String body, final Type type, final Response.Listener<T> listener, Response.ErrorListener errorListener) {
		GsonRequest<T> request = getGsonRequest(Request.Method.POST, url, body, type, listener, errorListener, false);
		mQueue.add(request);
		return request;
	}

	private static StringRequest getStringRequest(int method, String url, final Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		StringRequest request = new StringRequest(method, url, listener, errorListener) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Copies the caller's map each time Volley asks, so the copy reflects the map at
				// send time; null params defer to Volley's default of no parameters.
				return params == null ? super.getParams() : new HashMap<String, String>(params);
			}

			@Override
			public String getPostBodyContentType() {
				return super.getPostBodyContentType();
			}
		};

		// String requests are never cached, whatever the method.
		request.setShouldCache(false);

		return request;
	}

	private static <T> GsonRequest<T> getGsonRequest(int method, String url, final Map<String, String> params, final Type type,
													 final Response.Listener<T> listener, Response.ErrorListener errorListener, boolean shouldCache) {
		LogUtil.d(TAG, url);
		GsonRequest<T> request = new GsonRequest<T>(method, url, type, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				if (params == null) {
					return super.getParams();
				}
				LogUtil.d(TAG, params.toString());

				return new HashMap<String, String>(params);
			}


		};

		// Caching comes from the caller; the map-based post overload without the flag passes
		// false.
		request.setShouldCache(shouldCache);

		return request;
	}

	private static <T> GsonRequest<T> getGsonRequest(int method, String url, final String body, final Type type,
													 final Response.Listener<T> listener, Response.ErrorListener errorListener, boolean shouldCache) {
		LogUtil.d(TAG, url);
		GsonRequest<T> request = new GsonRequest<T>(method, url, type, listener, errorListener) {

			@Override
			public byte[] getBody() throws AuthFailureError {
				try {
					// body must be non-null, because it is logged and encoded here and a null
					// would throw when Volley asks for the body.
					LogUtil.d(TAG, body.toString());
					// Java guarantees UTF-8 support, so the catch below is not expected to run.
					return body.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public String getBodyContentType() {
				// Overrides the content type so the server reads the bytes from getBody as JSON
				// rather than as form data.
				return "application/json";
			}
		};

		request.setShouldCache(shouldCache);

		return request;
	}

	/**
	 * 图片展示
	 */
	public static void display(ImageView imageView, String url) {
		// Zero width and height mean no size limit in the call below.
		display(imageView, url, 0, 0);
	}

	public static void display(ImageView imageView, String url, int width, int height) {
		// A new ImageLoader and BitmapCache are built on each call; only the shared queue is
		// reused.
		ImageLoader imageLoader = new ImageLoader(mQueue, new BitmapCache());
		// Resource IDs of 0 mean Volley shows no placeholder while loading and no image on error.
		ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(imageView, 0, 0);
		// If either side is 0 the image loads unbounded, so display(view, url, 200, 0) ignores the
		// 200.
		if (width == 0 || height == 0) {
			imageLoader.get(url, imageListener);
		} else {
			imageLoader.get(url, imageListener, width, height);
		}

	}

	public static RequestQueue getQueue() {
		return mQueue;
	}
}
