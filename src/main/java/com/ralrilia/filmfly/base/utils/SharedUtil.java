package com.ralrilia.filmfly.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 简单设置项（如推送开关 isOpenPush），存在私有的 "share_data" 文件里
 */
public class SharedUtil {

	private static final String FILE_NAME = "share_data";

	private static SharedPreferences getShared(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		getShared(context).edit().putBoolean(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getShared(context).getBoolean(key, defValue);
	}
}
