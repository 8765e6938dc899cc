/*
 * Turns a Volley response body into an object of any type, including a generic type given as a
 * Type, by decoding it as JSON with Gson. Volley calls parseNetworkResponse off the main thread,
 * then passes the parsed object to deliverResponse, which hands it to the listener. Decoding
 * failures go to the error listener instead.
 */
package cn.com.dordaren.base.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

/**
 * 用 Gson 把返回的 json 转为 mType 类型的对象，交给 listener
 */
public class GsonRequest<T> extends Request<T> {

	protected Gson mGson;
	protected Type mType;
	private Response.Listener<T> mListener;

	public GsonRequest(int method, String url, Type type, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mGson = new Gson();
		mType = type;
		mListener = listener;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header; Volley's parseCharset falls back to
			// ISO-8859-1 when the header names none.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			T result = mGson.fromJson(json, mType);
			// Passing the parsed cache headers lets Volley's cache follow the server's expiry for
			// this URL.
			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Both kinds of failure become a ParseError, which Volley passes to the errorListener
			// like any other request error.
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		mListener.onResponse(response);
	}
}
