/*
 * Generic row adapter for any Package subtype that binds title, count and price into a
 * tuan_package_item row. TuanUpgradeAdapter reuses it unchanged for Upgrade. Views are looked up
 * once per inflated row and kept in a Holder tag.
 */
package com.ralrilia.filmfly.film.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;

import java.util.List;

/**
 * What a group-buy deal's package holds: one row per item with its count and price (the upgrades
 * show the same way).
 */
public class TuanSaleAdapter<T extends com.ralrilia.filmfly.film.entity.Package> extends LListAdapter<T> {

	public TuanSaleAdapter(Context context, List<T> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.tuan_package_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.count = (TextView) convertView.findViewById(R.id.tv_count);
			holder.price = (TextView) convertView.findViewById(R.id.tv_price);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		T item = mList.get(position);
		holder.title.setText(item.getTitle());
		holder.count.setText(item.getCount());
		// Adds the ￥ prefix only when Utils.isNotNull accepts the price; otherwise the field is
		// blanked, so a recycled row shows no old price.
		holder.price.setText(Utils.isNotNull(item.getPrice()) ? "￥" + item.getPrice() : "");
		return convertView;
	}

	public class Holder {
		TextView title, count, price;
	}
}
