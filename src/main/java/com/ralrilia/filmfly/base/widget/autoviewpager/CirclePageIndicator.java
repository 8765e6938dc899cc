/*
 * Draws one dot per page of the bound ViewPager, centred in a row, with the current page filled.
 * setViewPager registers this view as the pager's page listener; onPageSelected moves the filled
 * dot and every page callback is forwarded to the listener from setOnPageChangeListener. With no
 * pager or adapter it draws nothing and measures as one dot.
 */
package com.ralrilia.filmfly.base.widget.autoviewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆点页码指示器：每页一个圆点横排居中，当前页为白色实心点，其他页为半透明白点。
 * It listens to the ViewPager it is given and also passes the page events on to the listener of
 * setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mRadius;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Dot radius is 3dp, so dots are 6dp across.
		mRadius = 3 * context.getResources().getDisplayMetrics().density;
		// Alpha 0x88 makes the other dots about half transparent white.
		mPaintPage.setColor(0x88FFFFFF);
		mPaintFill.setColor(Color.WHITE);
	}

	private int getCount() {
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		// Centres are four radii apart, leaving a gap of two radii between dots.
		float distance = mRadius * 4;
		// Centres the row of centres: width 200, no padding, r = 6 and 3 pages give distance 24
		// and centres at 76, 100 and 124.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - distance * (count - 1)) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * distance, cy, mRadius, i == mCurrentPage ? mPaintFill : mPaintPage);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		// Wanted width is padding plus one dot plus 4r per further page, +1 for the cut when cast:
		// r = 6 and 3 pages give 12 + 48 + 1 = 61.
		int width = (int) (getPaddingLeft() + getPaddingRight() + mRadius * 2 + Math.max(0, count - 1) * mRadius * 4 + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + mRadius * 2 + 1);
		// resolveSize lets an exact or smaller parent size win over the wanted size.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setViewPager(ViewPager view) {
		if (mViewPager != null) {
			// The old pager loses this listener so it no longer moves the dots.
			mViewPager.removeOnPageChangeListener(this);
		}
		mViewPager = view;
		mViewPager.addOnPageChangeListener(this);
		// Starts from the pager's own page rather than 0.
		mCurrentPage = mViewPager.getCurrentItem();
		// Re-measures because the dot count, and so the wanted width, may have changed.
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Needs setViewPager to have been called first; mViewPager is used without a check.
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The pager's selection drives the filled dot, whether it came from a swipe or from
		// setCurrentItem.
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
