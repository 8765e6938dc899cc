/*
 * Binds each Details item to a row of two text views, char1 and char2, from the tuan_detail_item
 * layout. The holder pattern keeps the view lookups to one per inflated row.
 */
package com.ralrilia.filmfly.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.entity.Details;

import java.util.List;

public class DetailAdapter extends LListAdapter<Details> {

	public DetailAdapter(Context Context, List<Details> mList) {
		super(Context, mList);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row's holder comes from its tag, and both texts are overwritten, so no stale
		// values remain.
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.tuan_detail_item,
					null);
			holder.char1 = (TextView) convertView.findViewById(R.id.char1);
			holder.char2 = (TextView) convertView.findViewById(R.id.char2);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Details details = mList.get(position);
		holder.char1.setText(details.getChar1());
		holder.char2.setText(details.getChar2());
		return convertView;
	}

	public class Holder {
		private TextView char1;
		private TextView char2;
	}
}
