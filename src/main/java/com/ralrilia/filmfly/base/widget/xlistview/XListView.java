/*
 * ListView with a header row and a footer row, both added at zero height in the constructor. A
 * vertical drag while the first row is visible resizes the header. On release, the header either
 * collapses or, past mRefreshHeight, locks at that height with mPullRefreshing set. The
 * mPullRefreshing and mPullLoading flags block repeated callbacks until stopRefresh or
 * stopLoadMore clears them.
 */
package com.ralrilia.filmfly.base.widget.xlistview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、点击加载更多的 ListView。
 * At the top of the list, dragging down opens a header row; released past 60dp it shows
 * "正在刷新..." and calls onRefresh until stopRefresh. With setPullLoadEnable(true) a footer row
 * "查看更多" shows; tapping it calls onLoadMore until stopLoadMore. Header and footer are list
 * rows, so item positions start at 1.
 */
public class XListView extends ListView {

	private TextView mHeaderView;
	private TextView mFooterView;
	private IXListViewListener mListViewListener;
	private int mHeaderHeight;
	private int mRefreshHeight;
	private int mFooterHeight;
	private boolean mPullRefreshing;
	private boolean mPullLoading;
	/**
	 * -1 means no gesture is in progress; ACTION_MOVE then starts from its own position.
	 */
	private float mLastY = -1;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mRefreshHeight = (int) (60 * density);
		mFooterHeight = (int) (50 * density);
		mHeaderView = row(context);
		addHeaderView(mHeaderView, null, false);
		mFooterView = row(context);
		mFooterView.setText("查看更多");
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mPullLoading && mListViewListener != null) {
					mPullLoading = true;
					mFooterView.setText("正在加载...");
					mListViewListener.onLoadMore();
				}
			}
		});
		addFooterView(mFooterView, null, false);
	}

	private TextView row(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.GRAY);
		// Zero height hides the row while it stays in the list; setRowHeight opens it.
		tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		tv.setHeight(0);
		return tv;
	}

	/**
	 * Sets both the layout params and the TextView height, so the row measures to exactly this
	 * height.
	 */
	private void setRowHeight(TextView row, int height) {
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) row.getLayoutParams();
		lp.height = height;
		row.setHeight(height);
		row.setLayoutParams(lp);
	}

	public void setPullLoadEnable(boolean enable) {
		setRowHeight(mFooterView, enable ? mFooterHeight : 0);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setText("查看更多");
		}
	}

	private void setHeaderHeight(int height) {
		// Clamped at 0, so an upward drag cannot shrink the header below hidden.
		mHeaderHeight = Math.max(0, height);
		setRowHeight(mHeaderView, mHeaderHeight);
		if (mPullRefreshing) {
			mHeaderView.setText("正在刷新...");
		} else {
			mHeaderView.setText(mHeaderHeight >= mRefreshHeight ? "松开刷新" : "下拉刷新");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY < 0) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Resizes only when not refreshing, the list is at its top, and either the header is
			// open or the finger moves down. Dividing by 1.8 means a 180px drag opens the header
			// 100px.
			if (!mPullRefreshing && getFirstVisiblePosition() == 0 && (mHeaderHeight > 0 || deltaY > 0)) {
				setHeaderHeight(mHeaderHeight + (int) (deltaY / 1.8f));
				// Consumes the event while the header is open, so the list does not scroll at the
				// same time.
				if (mHeaderHeight > 0) {
					return true;
				}
			}
			break;
		// ACTION_UP, ACTION_CANCEL and any other action end the gesture here.
		default:
			mLastY = -1;
			if (!mPullRefreshing && mHeaderHeight > 0) {
				// Without a listener the header collapses even past the threshold, so the
				// refreshing state is never entered with nothing to call stopRefresh.
				if (mHeaderHeight >= mRefreshHeight && mListViewListener != null) {
					mPullRefreshing = true;
					setHeaderHeight(mRefreshHeight);
					mListViewListener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
