/*
 * Binds City names into grid cells and recycles views: a new cell inflates gridview_city_item once
 * and keeps its TextView as the view tag. A recycled cell then skips findViewById.
 */
package com.ralrilia.filmfly.main.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.main.entity.City;

import java.util.List;

/**
 * Hot cities in the city chooser's header grid, one name per cell.
 */
public class GridViewAdapter extends LListAdapter<City> {

	public GridViewAdapter(Context context, List<City> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView name;
		// Only a fresh cell is inflated; on this path the TextView is looked up and kept as the
		// tag.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.gridview_city_item, null);
			name = (TextView) convertView.findViewById(R.id.tv_city_name);
			convertView.setTag(name);
		} else {
			// A recycled view must come from this adapter, because its tag is cast straight to
			// TextView.
			name = (TextView) convertView.getTag();
		}
		// position indexes mList directly, so the grid's count must match the list size.
		name.setText(mList.get(position).getName());
		return convertView;
	}
}
