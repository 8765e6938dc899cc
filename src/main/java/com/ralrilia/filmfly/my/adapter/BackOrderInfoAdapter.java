/*
 * List adapter for the refund details. Each row shows a Content item's name, description and
 * refund amount, and rows are reused through a tag-held Holder.
 */
package com.ralrilia.filmfly.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.my.entity.Content;

import java.util.List;

/**
 * 申请退款信息适配器
 */
public class BackOrderInfoAdapter extends LListAdapter<Content> {
	private List<Content> data;
	private Context context;
	public BackOrderInfoAdapter(Context context, List<Content> list) {
		super(context, list);
		this.context = context;
		this.data = list;
	}
	
	/**
	 * Recycled rows reuse the Holder stored in the view tag, so findViewById runs once per
	 * inflated row. All three texts are overwritten on every bind, so no stale values carry over.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		View rowView = convertView; 
		if (rowView == null) {
			holder = new Holder();
			rowView = View.inflate(mContext, R.layout.back_order_info, null);
			holder.name = (TextView) rowView.findViewById(R.id.tv_back_name);//名称
			holder.content = (TextView) rowView.findViewById(R.id.tv_back_content);//描述
			holder.price = (TextView) rowView.findViewById(R.id.tv_back_price);//退款金额
			rowView.setTag(holder);
		}else{
			holder = (Holder) rowView.getTag();
		}
		// Rows are read from mList, which is the list passed to the base class.
		Content content = mList.get(position);
		holder.name.setText(content.getName());
		holder.content.setText(content.getContent());
		holder.price.setText(content.getPrice());
		
		return rowView;
	}
	
	public class Holder {
		private TextView name;//名称
		private TextView content;//描述
		private TextView price;//退款金额
	}
}
