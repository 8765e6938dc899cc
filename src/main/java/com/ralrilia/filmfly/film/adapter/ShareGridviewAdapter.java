/*
 * Grid adapter over two parallel arrays that builds cell i from icon resource i and name i in a
 * share_grid_item view. A Holder kept as the view's tag avoids repeated lookups.
 */
package com.ralrilia.filmfly.film.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilia.filmfly.R;

/**
 * Share targets: icon i goes with name i.
 */
public class ShareGridviewAdapter extends BaseAdapter {

	private Context mContext;
	private int[] mIcons;
	private String[] mNames;

	public ShareGridviewAdapter(Context context, int[] icons, String[] names) {
		mContext = context;
		mIcons = icons;
		mNames = names;
	}

	@Override
	public int getCount() {
		// The count comes from the icon array, so mNames must be at least as long, or getView
		// fails at the missing index.
		return mIcons.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the name string, and the id is just the position.
		return mNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.share_grid_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_share);
			holder.name = (TextView) convertView.findViewById(R.id.tv_share);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Both fields are set on every bind, so a recycled cell shows only its new target.
		holder.icon.setImageResource(mIcons[position]);
		holder.name.setText(mNames[position]);
		return convertView;
	}

	public class Holder {
		ImageView icon;
		TextView name;
	}
}
