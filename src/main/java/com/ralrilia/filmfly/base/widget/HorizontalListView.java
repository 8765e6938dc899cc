/*
 * Shows a ListAdapter's items in one horizontally scrolling row by handing the adapter to
 * MyHorizontalScrollView, which inflates every item and refills when the data changes.
 */
package com.ralrilia.filmfly.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * 横向列表（演职员表）：条目横排，可左右滑动。
 */
public class HorizontalListView extends MyHorizontalScrollView {

	public HorizontalListView(Context context) {
		super(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(ListAdapter adapter) {
		initDatas(adapter, false);
	}
}
