/*
 * Adapter for the filter dialog's second column that shows each FilterList name in a
 * cinema_dialog_main_item row. The inflated view is reused through a Holder stored as its tag.
 */
package com.ralrilia.filmfly.film.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.entity.FilterList;

import java.util.List;

/**
 * Second column of the cinema filter dialog: the entries of the group chosen in the main column.
 */
public class CinemaDialogSubMainAdapter extends LListAdapter<FilterList> {

	public CinemaDialogSubMainAdapter(Context context, List<FilterList> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Inflates and looks up the two views only for a new row; recycled rows reuse the Holder
		// from getTag.
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.cinema_dialog_main_item, null);
			holder.main_text = (TextView) convertView.findViewById(R.id.main_text);
			holder.mLayout = (LinearLayout) convertView.findViewById(R.id.main_layout);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.main_text.setText(mList.get(position).getName());
		// Text colour and white background are set on every bind, so a recycled row never keeps a
		// colour or background from an earlier use.
		holder.main_text.setTextColor(Color.parseColor("#666666"));
		holder.mLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		return convertView;
	}

	public class Holder {
		private TextView main_text;
		private LinearLayout mLayout;
	}
}
