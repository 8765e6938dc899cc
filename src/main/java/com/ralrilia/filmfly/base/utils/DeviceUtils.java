package com.ralrilia.filmfly.base.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * 设备信息
 */
public class DeviceUtils {

	/**
	 * 设备标识 (ANDROID_ID)，取不到时为 ""
	 */
	public static String getDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/**
	 * 已安装的版本名，取不到时为 ""（作为请求参数，不能为 null）
	 */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
