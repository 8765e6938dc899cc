/*
 * Lists filter titles and highlights the row whose position was last given to setCurrent, using a
 * white background and its own text color; other rows use the normal cinema color. Until
 * setCurrent is called the first row is highlighted, since the index starts at 0.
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
import com.ralrilia.filmfly.film.entity.Filters;

import java.util.List;

public class CinemaDialogMainAdapter extends LListAdapter<Filters> {




	/**
	 * Index of the highlighted row; defaults to 0.
	 */
	private int mCurrentPosition;	

	public CinemaDialogMainAdapter(Context context, List<Filters> mList) {
		super(context, mList);
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		final View view;
		if (convertView == null) {
			holder = new Holder();
			view = View.inflate(mContext, R.layout.cinema_dialog_main_item, null);
			holder.main_text = (TextView) view.findViewById(R.id.main_text);
			holder.mLayout = (LinearLayout) view.findViewById(R.id.main_layout);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (Holder) view.getTag();
		}
		Filters filters=mList.get(position);
		holder.main_text.setText(filters.getTitle());
		// Both branches set the background and the text color, so a recycled row drops any old
		// highlight.
		if (mCurrentPosition != position) {
			holder.mLayout.setBackgroundColor(mContext.getResources().getColor(R.color.cinema_normal));
			holder.main_text.setTextColor(Color.parseColor("#666666"));
		} else {
			holder.mLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			holder.main_text.setTextColor(Color.parseColor("#0DB0E7"));
		}
		return view;
	}

	/**
	 * Only stores the index. The caller must refresh the list, for example with
	 * notifyDataSetChanged, before the new highlight appears.
	 */
	public void setCurrent(int current) {
		this.mCurrentPosition = current;
	}

	public class Holder{
		private TextView main_text;
		private LinearLayout mLayout;
		private View line;
	}

}
