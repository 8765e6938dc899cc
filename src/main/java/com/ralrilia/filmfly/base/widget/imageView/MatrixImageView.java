/*
 * Shows an image through an ImageView matrix that starts as a centred fit and is then changed by
 * pinch, double tap and drag. Touches go to a ScaleGestureDetector and, when no pinch is in
 * progress, to a GestureDetector; both change mMatrix and then fixTranslation moves the image to
 * fill or centre in the view. A new drawable or a new size resets the matrix to the fit and the
 * scale to 1.
 */
package com.ralrilia.filmfly.base.widget.imageView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的图片：图片先居中适应视图；双指缩放（1 到 4 倍），双击在 1 倍和 2 倍间切换，
 * 放大后可拖动（不会拖出空白），单击回调 OnSingleTapListener。
 * While the image can still move sideways, canScrollHorizontally says so, so a ViewPager around it
 * leaves the drag to the image.
 */
public class MatrixImageView extends ImageView {

	/**
	 * Upper limit relative to the centred fit.
	 */
	private static final float MAX_SCALE = 4f;

	private Matrix mMatrix;
	/**
	 * Zoom relative to the centred fit, kept between 1 and MAX_SCALE by zoom.
	 */
	private float mScale = 1f;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;
	private OnSingleTapListener mOnSingleTapListener;

	public MatrixImageView(Context context) {
		this(context, null);
	}

	public MatrixImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMatrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming DOWN is needed for the detector to go on reporting taps, double taps
				// and scrolls.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mOnSingleTapListener != null) {
					mOnSingleTapListener.onSingleTap();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Double tap sets a target of 2 from scale 1, or 1 from any larger scale, by
				// dividing by the current scale: at 2.5 the factor is 1/2.5, which lands on 1.
				zoom((mScale > 1f ? 1f : 2f) / mScale, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Drags move the image only when zoomed in.
				if (mScale > 1f) {
					mMatrix.postTranslate(-distanceX, -distanceY);
					fixTranslation();
				}
				return true;
			}
		});
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		mOnSingleTapListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitCenter();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		if (changed) {
			fitCenter();
		}
		return changed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event; taps and drags are ignored mid-pinch so a pinch
		// does not also pan.
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		// Consumes every event so the whole gesture stays with this view.
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		// Uses the image's current on-screen rectangle.
		RectF rect = getDisplayRect();
		if (rect == null || mScale <= 1f) {
			return false;
		}
		// One pixel of tolerance means an edge that lines up with the view does not count as
		// scrollable.
		return direction < 0 ? rect.left < -1 : rect.right > getWidth() + 1;
	}

	/** 图片按视图大小居中等比缩放，缩放倍数归 1 */
	private void fitCenter() {
		Drawable d = getDrawable();
		// ImageView 的构造函数里也会调到这里，那时 mMatrix 还没创建
		if (mMatrix == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
			return;
		}
		// CENTER scales to fit and centres, e.g. 1000x500 in a 500x800 view gives 500x250 with
		// 275px above and below.
		mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		mScale = 1f;
		// Zoom restarts at 1 after any refit, so a new layout or image drops the user's zoom.
		setImageMatrix(mMatrix);
	}

	private void zoom(float factor, float px, float py) {
		if (getDisplayRect() == null) {
			return;
		}
		// The result is clamped, e.g. at 3.5 a pinch factor of 1.5 gives 4, applied as a factor of
		// 4/3.5 about the focus point.
		float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
		mMatrix.postScale(scale / mScale, scale / mScale, px, py);
		mScale = scale;
		fixTranslation();
	}

	/** 图片比视图小的方向上居中，比视图大的方向上不留空白 */
	private void fixTranslation() {
		RectF rect = getDisplayRect();
		float dx = 0, dy = 0;
		// A dimension no larger than the view is centred; a larger one is shifted only to close a
		// gap at the left or right edge.
		if (rect.width() <= getWidth()) {
			dx = (getWidth() - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < getWidth()) {
			dx = getWidth() - rect.right;
		}
		// Same rule vertically: a too-tall image cannot leave a gap at the top or bottom.
		if (rect.height() <= getHeight()) {
			dy = (getHeight() - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < getHeight()) {
			dy = getHeight() - rect.bottom;
		}
		// One translate applies both corrections, and setImageMatrix makes the view draw the
		// change.
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	private RectF getDisplayRect() {
		Drawable d = getDrawable();
		if (d == null) {
			return null;
		}
		// Maps the image's own bounds through the matrix to get where it is drawn in view
		// coordinates.
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		return rect;
	}

	public interface OnSingleTapListener {
		void onSingleTap();
	}
}
