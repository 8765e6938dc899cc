/*
 * Stretches a header ImageView while the user drags down from the very top, then puts its layout
 * height back on release or cancel and reports a long enough pull. setImageView must be called
 * first; without it touches go straight to ScrollView. A gesture's start point and heights are
 * captured on its first MOVE at the top and reset on UP or CANCEL. Scroll offsets are forwarded to
 * OnScrollListener.
 */
package com.ralrilia.filmfly.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * 顶部图片可下拉放大的 ScrollView：在顶部继续下拉时头图按下拉距离的一半加高，松手复原；
 * 拉过 80dp 松手时回调 OnHeaderRefreshListener。滚动时把 scrollY 交给 OnScrollListener。
 */
public class MyPhotoScrollView extends ScrollView {

	private ImageView mImageView;
	/**
	 * Measured height at the start of the pull; the stretch is added to this, not to the layout
	 * value.
	 */
	private int mImageHeight;
	/** 下拉前布局里的高度（可能是 WRAP_CONTENT），松手时还原 */
	private int mLayoutHeight;
	/**
	 * -1 means no pull has started in the current gesture.
	 */
	private float mStartY = -1;
	/**
	 * Current stretch in pixels; above 0 only while the header is stretched.
	 */
	private int mPull;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnScrollListener mOnScrollListener;

	public MyPhotoScrollView(Context context) {
		super(context);
	}

	public MyPhotoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageView(ImageView imageView) {
		mImageView = imageView;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(t);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mImageView != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Stretching only starts when the content is scrolled fully to the top.
				if (getScrollY() == 0) {
					// Captured once per gesture, on the first MOVE at the top rather than on DOWN.
					if (mStartY < 0) {
						mStartY = ev.getY();
						mImageHeight = mImageView.getHeight();
						mLayoutHeight = mImageView.getLayoutParams().height;
					}
					// The header grows by half the finger's travel: moving 100px down makes it
					// 50px taller.
					int pull = (int) ((ev.getY() - mStartY) / 2);
					if (pull > 0) {
						setImageHeight(mImageHeight + pull);
						mPull = pull;
						// Consuming the MOVE keeps ScrollView from scrolling while the header is
						// stretched.
						return true;
					} else if (mPull > 0) {
						setImageHeight(mLayoutHeight);
						mPull = 0;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mPull > 0) {
					setImageHeight(mLayoutHeight);
					// 80dp is measured on the stretch, not the finger: at density 3 that is 240px
					// of stretch, about 480px of travel.
					if (mPull > 80 * getResources().getDisplayMetrics().density && mOnHeaderRefreshListener != null) {
						mOnHeaderRefreshListener.onHeaderRefresh(this);
					}
				}
				// Reset on every UP and CANCEL so the next gesture captures a new start point.
				mStartY = -1;
				mPull = 0;
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void setImageHeight(int height) {
		ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
		lp.height = height;
		mImageView.setLayoutParams(lp);
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(MyPhotoScrollView view);
	}

	public interface OnScrollListener {
		void onScroll(int scrollY);
	}
}
