/*
 * Checks once, when constructed, whether the window has a translucent navigation bar. If it does,
 * it measures the bar into a SystemBarConfig and adds a hidden View to the decor view, placed over
 * the bar. The enable and color setters change only that view, and both do nothing when the flag
 * was off. Setting the flag after construction has no effect here. Callers read getConfig's insets
 * to keep content clear of the bar.
 */
package cn.com.dordaren.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 导航栏着色：窗口设置了半透明导航栏(FLAG_TRANSLUCENT_NAVIGATION)时，在导航栏位置放一块着色的
 * View，并给出内容需要让出的边距；否则什么也不画，边距为 0。
 */
public class SystemBarTintManager {

	private SystemBarConfig mConfig;
	private boolean mNavBarAvailable;
	private View mNavBarTintView;

	public SystemBarTintManager(Context context) {
		// The context must be an Activity; any other Context fails this cast.
		Window win = ((Activity) context).getWindow();
		mNavBarAvailable = (win.getAttributes().flags
				& WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
		mConfig = new SystemBarConfig(context.getResources(), mNavBarAvailable);
		if (mNavBarAvailable) {
			FrameLayout.LayoutParams params;
			// A bottom bar gets a full-width strip as tall as the bar, and a side bar gets a
			// full-height strip as wide as the bar, pinned to the right.
			if (mConfig.isNavigationAtBottom()) {
				params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						mConfig.getPixelInsetBottom(), Gravity.BOTTOM);
			} else {
				params = new FrameLayout.LayoutParams(mConfig.getPixelInsetRight(),
						ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
			}
			mNavBarTintView = new View(context);
			// Stays hidden until setNavigationBarTintEnabled(true).
			mNavBarTintView.setVisibility(View.GONE);
			((ViewGroup) win.getDecorView()).addView(mNavBarTintView, params);
		}
	}

	public void setNavigationBarTintEnabled(boolean enabled) {
		if (mNavBarAvailable) {
			mNavBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	public void setNavigationBarTintColor(int color) {
		if (mNavBarAvailable) {
			mNavBarTintView.setBackgroundColor(color);
		}
	}

	public SystemBarConfig getConfig() {
		return mConfig;
	}

	/**
	 * 导航栏占用的边距（像素）
	 */
	public static class SystemBarConfig {

		private boolean mNavigationAtBottom;
		private int mPixelInsetRight;
		private int mPixelInsetBottom;

		/**
		 * Only the inset for the side the bar is on is set, so the other stays 0, and both stay 0
		 * when the bar is not translucent; for example, a phone in landscape gets only
		 * mPixelInsetRight.
		 */
		private SystemBarConfig(Resources res, boolean navBarAvailable) {
			// Phones put the bar on the right in landscape; tablets (600dp and up) keep it at the
			// bottom.
			mNavigationAtBottom = res.getConfiguration().smallestScreenWidthDp >= 600
					|| res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			if (navBarAvailable) {
				if (mNavigationAtBottom) {
					mPixelInsetBottom = getDimension(res, "navigation_bar_height");
				} else {
					mPixelInsetRight = getDimension(res, "navigation_bar_width");
				}
			}
		}

		private static int getDimension(Resources res, String name) {
			// Looks up the platform's own dimension by name at run time; a missing resource gives
			// id 0, so the inset becomes 0.
			int id = res.getIdentifier(name, "dimen", "android");
			return id > 0 ? res.getDimensionPixelSize(id) : 0;
		}

		boolean isNavigationAtBottom() {
			return mNavigationAtBottom;
		}

		public int getPixelInsetRight() {
			return mPixelInsetRight;
		}

		public int getPixelInsetBottom() {
			return mPixelInsetBottom;
		}
	}
}
