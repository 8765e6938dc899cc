/*
 * Passes a click to onNoDoubleClick only if more than a second has passed since the last click it
 * passed; the timer is per listener instance.
 */
package com.ralrilia.filmfly.base.widget;

import android.view.View;

/**
 * 防重复点击：距上次有效点击不足 1 秒的点击被忽略。
 */
public abstract class MyOnClickListener implements View.OnClickListener {

	private static final long MIN_CLICK_DELAY_TIME = 1000;
	private long lastClickTime = 0;

	@Override
	public void onClick(View v) {
		long currentTime = System.currentTimeMillis();
		// Strictly greater, so a click exactly 1000 ms later is dropped; the first click passes
		// because lastClickTime starts at 0.
		if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
			lastClickTime = currentTime;
			onNoDoubleClick(v);
		}
	}

	public abstract void onNoDoubleClick(View v);
}
