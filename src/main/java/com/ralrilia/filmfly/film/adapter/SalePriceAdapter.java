/*
 * Lists each Sale as a summary row showing its title with its count and its line total followed by
 * 元.
 */
package com.ralrilia.filmfly.film.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.entity.Sale;

import java.util.List;

public class SalePriceAdapter extends LListAdapter<Sale> {

	public SalePriceAdapter(Context context, List<Sale> list) {
		super(context, list);
	}
	public class Holder{
		TextView tt;
		TextView price;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.sale_total_item, null);
			holder.tt=(TextView)convertView.findViewById(R.id.sale_name);
			holder.price=(TextView)convertView.findViewById(R.id.sale_price);
			convertView.setTag(holder);
		}else{
			holder=(Holder)convertView.getTag();
		}
		Sale sale=mList.get(position);
		// Shows the title followed by " X" and the count, so a count of 2 appends " X2".
		holder.tt.setText(sale.getTitle()+" X"+sale.getNum());
		// The sell price is parsed and multiplied by the count, so "12.5" with count 2 shows
		// "25.0元".
		holder.price.setText(Double.parseDouble(sale.getPrice_sell())*(sale.getNum())+"元");
		return convertView;
	}

}
