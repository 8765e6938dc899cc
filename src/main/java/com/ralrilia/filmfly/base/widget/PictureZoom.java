/*
 * Scales a bitmap to exactly the given width and height with filtering, ignoring the aspect ratio;
 * the source bitmap is left as it is.
 */
package com.ralrilia.filmfly.base.widget;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 图片缩放：把位图缩放到给定的宽高（用于模糊背景前铺满屏幕）。
 */
public class PictureZoom {

	private Context mContext;

	public PictureZoom(Context context) {
		mContext = context;
	}

	public Bitmap Zoom(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
