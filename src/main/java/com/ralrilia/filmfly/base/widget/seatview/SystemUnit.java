/*
 * Static helpers that return the screen width and height in pixels from the context's display
 * metrics.
 */
package com.ralrilia.filmfly.base.widget.seatview;

import android.content.Context;

/**
 * 屏幕尺寸（像素）
 */
public class SystemUnit {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
