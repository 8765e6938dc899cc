/*
 * Volley request that turns a JSON reply into a BaseResponse and carries one session cookie across
 * all instances. Parsing a reply may replace the static sessionId from its Set-Cookie header, and
 * getHeaders sends that value back as Cookie. A request therefore carries whatever value the last
 * reply parsed before it was sent. Gson decodes the body only when ret_code is "0" and an object
 * sits under data.
 */
package com.ralrilia.filmfly.base.utils;

import cn.com.dordaren.base.util.GsonRequest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.entity.BaseResponse;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义 volley 自动将字符串转换为Java Bean
 */
public class SethGsonRequest<T> extends GsonRequest<BaseResponse<T>> {
	private static String sessionId = "";

	public SethGsonRequest(int method, String url, Type type,
			Response.Listener<BaseResponse<T>> listener, Response.ErrorListener errorListener) {
		super(method, url, type, listener, errorListener);
	}

	@Override
	protected Response<BaseResponse<T>> parseNetworkResponse(
			NetworkResponse response) {
		try {

			/**
			 * 取session_id值
			 */
			String str2 = response.headers.toString();

			// The headers map prints as, for example, {Set-Cookie=abc; path=/}, and the pattern
			// takes "Set-Cookie=" up to the first ';', ',' or '}'.
			Pattern p = Pattern.compile("Set-Cookie=[^;,}]*[;,}]");
			Matcher m = p.matcher(str2);

			if (m.find()) {
				// Drops the name and the delimiter, so "Set-Cookie=abc;" gives "abc". When nothing
				// matches, the previous value stays.
				sessionId = m.group().substring(m.group().indexOf("=") + 1,
						m.group().length() - 1);
			}

			String jsonString = new String(response.data);
			try {
				JSONObject object = new JSONObject(jsonString);
				// A missing ret_code, or a missing ret_message below, throws JSONException and
				// ends as a ParseError.
				String ret_code = object.getString("ret_code");

				if (ret_code.equals("0")) {
					if (object.get("data") instanceof JSONObject) {
						return Response.success((BaseResponse<T>) mGson
								.fromJson(jsonString, mType),
								HttpHeaderParser.parseCacheHeaders(response));
					} else if (object.get("data") instanceof JSONArray) {
						// An array or any other value under data counts as success, with ret_code
						// NO_DATA and no payload.
						BaseResponse<T> data = new BaseResponse<T>();
						data.setRet_code("" + AppInterface.NO_DATA);
						return Response.success(data,
								HttpHeaderParser.parseCacheHeaders(response));
					} else {
						BaseResponse<T> data = new BaseResponse<T>();
						data.setRet_code("" + AppInterface.NO_DATA);
						return Response.success(data,
								HttpHeaderParser.parseCacheHeaders(response));
					}
				} else {
					String ret_message = object.getString("ret_message");

					BaseResponse<T> data = new BaseResponse<T>();
					data.setRet_code(ret_code);
					data.setRet_message(ret_message);
					return Response.success(data,
							HttpHeaderParser.parseCacheHeaders(response));

				}
			} catch (JSONException e) {
				e.printStackTrace();
				return Response.error(new ParseError(e));
			}

		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}

	/**
	 * cookie
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<String, String>();
		// An empty or null value sends no Cookie header.
		if (sessionId != null && sessionId.length() > 0) {

			headers.put("Cookie", sessionId);
		}
		return headers;
	}

}
