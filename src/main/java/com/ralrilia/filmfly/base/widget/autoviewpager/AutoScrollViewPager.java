/*
 * Turns pages on a timer posted to the main looper: startAutoScroll queues scrollTask, which moves
 * one page and re-posts itself every interval. A touch removes the task on DOWN and, if auto
 * scroll was started, queues it afresh on UP or CANCEL, so the wait restarts after each touch. An
 * UP within touch slop of the DOWN is reported as a page click. Detaching removes the task and
 * attaching queues it again.
 */
package com.ralrilia.filmfly.base.widget.autoviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 自动轮播的 ViewPager：startAutoScroll 后每隔 interval 毫秒翻到下一页，最后一页之后回到第一页
 * （cycle 为 false 时停在最后一页）。按住时暂停，松手后重新计时；按下和松开相距不超过
 * touch slop 算一次点击，回调 OnPageClickListener 当前页。离开窗口时停止，回到窗口时继续。
 */
public class AutoScrollViewPager extends ViewPager {

	/**
	 * Milliseconds between page turns; setInterval only affects posts made after it.
	 */
	private long interval = 1500;
	/**
	 * Set only by startAutoScroll; decides whether releases and re-attaching queue the task again.
	 */
	private boolean isAutoScroll = false;
	protected boolean isCycle = true;
	private float downX, downY;
	private OnPageClickListener onPageClickListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Re-posts itself after each turn, so one post keeps the loop going until removed.
	 */
	private final Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			scrollOnce();
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void startAutoScroll() {
		isAutoScroll = true;
		// Removing first keeps repeated calls from running several loops in parallel.
		handler.removeCallbacks(scrollTask);
		handler.postDelayed(scrollTask, interval);
	}

	public void setOnPageClickListener(OnPageClickListener listener) {
		onPageClickListener = listener;
	}

	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		// No adapter or a single page: nothing turns, though the task keeps re-posting.
		if (adapter == null || adapter.getCount() <= 1) {
			return;
		}
		int next = getCurrentItem() + 1;
		if (next < adapter.getCount()) {
			setCurrentItem(next, true);
		} else if (isCycle) {
			// Past the last page it jumps back to 0 without animation; with isCycle false it stays
			// on the last page.
			setCurrentItem(0, false);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			// Pausing on DOWN keeps a turn from firing while the finger is down.
			handler.removeCallbacks(scrollTask);
			break;
		case MotionEvent.ACTION_UP:
			// Slop is checked per axis: a release 5px from the down point counts as a click when
			// the slop is 8px.
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (onPageClickListener != null && getAdapter() != null && getAdapter().getCount() > 0
					&& Math.abs(ev.getX() - downX) <= slop && Math.abs(ev.getY() - downY) <= slop) {
				onPageClickListener.onPageClick(this, getCurrentItem());
			}
			// fall through: 松手后恢复轮播
		case MotionEvent.ACTION_CANCEL:
			// Queues a full interval again, so the next turn comes one interval after release.
			if (isAutoScroll) {
				startAutoScroll();
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resumes only if auto scroll had been started before detaching.
		if (isAutoScroll) {
			startAutoScroll();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removed before detaching so the task does not keep running, and holding this view, while
		// it is off screen.
		handler.removeCallbacks(scrollTask);
		super.onDetachedFromWindow();
	}

	public interface OnPageClickListener {
		void onPageClick(AutoScrollViewPager pager, int position);
	}
}
