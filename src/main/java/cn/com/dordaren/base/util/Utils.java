/*
 * Static helpers shared across the app: string checks, a phone-number pattern, toasts and resource
 * lookups through the BaseApp singleton, a guard against double taps, keyboard hiding, and network
 * and file queries. Helpers that call BaseApp.getInstance need the application to exist first.
 * quickDoubleClick keeps its last time in one static field, so every caller shares one debounce
 * window.
 */
package cn.com.dordaren.base.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.com.dordaren.base.app.BaseApp;

import java.io.File;
import java.util.regex.Pattern;

/**
 * 通用工具
 */
public class Utils {

	/** 两次点击间隔小于该值(毫秒)视为快速重复点击 */
	private static final int DOUBLE_CLICK_TIME = 500;

	/** 上一次有效点击的时间，-1 为还没有点击 */
	private static long lastClickTime = -1;

	/**
	 * 空字符串判断：null、只有空白、或文字 "null" 都算空
	 */
	public static boolean isNull(String str) {
		// The equals test is exact: " null " trims to length 6 and fails equals, so it is not
		// treated as empty, and neither is "NULL".
		return str == null || str.trim().length() == 0 || "null".equals(str);
	}

	public static boolean isNotNull(String str) {
		return !isNull(str);
	}

	/**
	 * Two nulls are equal; null and a string are not.
	 */
	public static boolean isEqual(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}

	/**
	 * 手机号：1 开头的 11 位数字，第二位 3-9
	 */
	public static boolean isMobileNO(String mobile) {
		// "13812345678" matches; "12812345678" fails on the second digit, and a 12-digit number
		// fails the end anchor.
		return mobile != null && Pattern.matches("^1[3-9]\\d{9}$", mobile);
	}

	public static void showToast(String msg) {
		Toast.makeText(BaseApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
	}

	public static boolean quickDoubleClick() {
		return quickDoubleClick(DOUBLE_CLICK_TIME);
	}

	/**
	 * True when the last call that returned false was less than interval ms ago; a quick repeat
	 * does not restart the interval. Uses uptime, so clock changes do not matter.
	 */
	public static boolean quickDoubleClick(int interval) {
		long time = SystemClock.uptimeMillis();
		long delta = time - lastClickTime;
		// With an interval of 500: a tap at t=1000 is stored; a tap at 1300 gives delta 300 and
		// returns true without updating the stored time; a tap at 1600 gives 600, returns false
		// and is stored. A delta of 0 counts as a new click.
		if (lastClickTime >= 0 && 0 < delta && delta < interval) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * 隐藏软键盘；view 为 null（例如 fragment 还没有视图）时不处理
	 */
	public static void hideKeyboard(View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * 当前应用的版本名，取不到时为 ""
	 */
	public static String getAppVersionName() {
		BaseApp app = BaseApp.getInstance();
		try {
			String name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getResourceString(int resId) {
		return BaseApp.getInstance().getString(resId);
	}

	public static boolean isNetWorkOk() {
		ConnectivityManager cm = (ConnectivityManager) BaseApp.getInstance().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 文件大小(KB)，文件不存在时为 0
	 */
	public static int getFileSizeKb(String path) {
		// File.length gives 0 for a missing file, and integer division truncates, so a 1500-byte
		// file reports 1.
		return (int) (new File(path).length() / 1024);
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}
}
