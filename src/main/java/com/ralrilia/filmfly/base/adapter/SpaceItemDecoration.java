package com.ralrilia.filmfly.base.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView 条目间距：除第一项外，每项左边留 space 像素（横向列表）
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

	private int mSpace;

	public SpaceItemDecoration(int space) {
		mSpace = space;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (parent.getChildAdapterPosition(view) != 0) {
			outRect.left = mSpace;
		}
	}
}
