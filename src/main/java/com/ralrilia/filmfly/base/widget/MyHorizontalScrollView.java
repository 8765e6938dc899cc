/*
 * Builds a horizontal row from every item of a ListAdapter inside a single LinearLayout child.
 * initDatas swaps the adapter and its data observer, then fill rebuilds the row; each later
 * notifyDataSetChanged on the adapter calls fill again. Items are not recycled, so each fill
 * creates every item view anew.
 */
package com.ralrilia.filmfly.base.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 横向滚动条目栏：把适配器的每个条目依次横排放进一个 LinearLayout，数据变化时重新填充。
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	private LinearLayout mContainer;
	private ListAdapter mAdapter;
	/**
	 * Held as a field so the same instance can be unregistered when the adapter is replaced.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}
	};

	public MyHorizontalScrollView(Context context) {
		this(context, null);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
	}

	/**
	 * @param adapter 条目适配器
	 * @param hasVideos 首个条目是否是视频（视频条目由适配器自己区分，这里只按顺序排放）
	 */
	public void initDatas(ListAdapter adapter, boolean hasVideos) {
		// Unregistering the old adapter stops its changes from refilling the row with the new
		// adapter's data.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		// The adapter must be non-null; it is used directly here and in fill.
		mAdapter.registerDataSetObserver(mObserver);
		fill();
	}

	private void fill() {
		// The container is created once; removeAllViews first because a HorizontalScrollView
		// accepts only one child.
		if (mContainer == null) {
			mContainer = new LinearLayout(getContext());
			mContainer.setOrientation(LinearLayout.HORIZONTAL);
			removeAllViews();
			addView(mContainer);
		}
		mContainer.removeAllViews();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// Passing null as convertView makes the adapter create a fresh view for each item on
			// every fill.
			mContainer.addView(mAdapter.getView(i, null, mContainer));
		}
	}
}
