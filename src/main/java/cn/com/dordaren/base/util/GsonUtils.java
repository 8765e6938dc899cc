/*
 * Serializes objects to JSON with one shared Gson instance in its default configuration.
 */
package cn.com.dordaren.base.util;

import com.google.gson.Gson;

/**
 * Gson 工具
 */
public class GsonUtils {

	private static Gson mGson = new Gson();

	/**
	 * 对象转为 json，例如 ["1","2"]
	 */
	public static String toJson(Object obj) {
		return mGson.toJson(obj);
	}
}
