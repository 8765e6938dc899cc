/*
 * Circular adapter over a fixed list of image views: a huge count lets a scrolling widget move
 * nearly without end, and every position is wrapped back into the first len entries.
 */
package com.ralrilia.filmfly.my.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class ImageAdapter extends BaseAdapter {
	private List<ImageView> views;
	private int len;

	public ImageAdapter(List<ImageView> views, int len) {
		this.views = views;
		this.len = len;
	}

	@Override
	public int getCount() {
		if (this.views != null) {
			// Integer.MAX_VALUE makes the list effectively endless; a null list gives an empty
			// adapter.
			return Integer.MAX_VALUE;
		}

		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Positions wrap modulo len: with len 3, position 7 maps to 1. len must be above zero, or
		// the modulo throws ArithmeticException.
		if (position >= len)
			position = position % len;
		return position;
	}

	@Override
	public long getItemId(int position) {
		if (position >= len)
			position = position % len;
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position >= len)
			position = position % len;
		View view = null;
		// When a view is offered for recycling it is returned as is, not swapped for the view at
		// this position.
		if (convertView == null) {
			view = views.get(position);
		} else {
			view = convertView;
		}
		return view;
	}
}
