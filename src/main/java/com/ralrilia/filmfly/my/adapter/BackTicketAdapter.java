/*
 * List adapter that draws refund progress as a vertical timeline. Each row shows a Progress step's
 * title and info, plus a centre icon and top and bottom connector lines. Done steps are orange and
 * other steps are gray, and the open ends of the timeline are cleared.
 */
package com.ralrilia.filmfly.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.my.entity.Progress;

import java.util.List;

/**
 * 退款进度适配器
 */
public class BackTicketAdapter extends LListAdapter<Progress> {

	public BackTicketAdapter(Context context, List<Progress> list) {
		super(context, list);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		View rowView = convertView; 
		if (rowView == null) {
			holder = new Holder();
			rowView = View.inflate(mContext, R.layout.backorder_state_item, null);
			holder.iv_top = (ImageView) rowView.findViewById(R.id.iv_top);
			holder.iv_center = (ImageView) rowView.findViewById(R.id.iv_center);
			holder.iv_bottom = (ImageView) rowView.findViewById(R.id.iv_bottom);
			holder.tv_name = (TextView) rowView.findViewById(R.id.tv_name);
			holder.tv_info = (TextView) rowView.findViewById(R.id.tv_info);
			rowView.setTag(holder);
		}else{
			holder = (Holder) rowView.getTag();
		}
		Progress progress = mList.get(position);
		holder.tv_name.setText(progress.getTitle());
		holder.tv_info.setText(progress.getInfo());
		// Icons are only set when done is non-empty. Otherwise a recycled row keeps the images
		// from its previous step.
		if(Utils.isNotNull(progress.getDone())){
			// Only the exact string "1" counts as done, so "0", "2" or anything else draws the
			// gray, not-done state.
			if(progress.getDone().equals("1")){
				holder.iv_center.setImageResource(R.drawable.icon_tp_yes);
				holder.iv_bottom.setImageResource(R.drawable.line_orange);
				holder.iv_top.setImageResource(R.drawable.line_orange);
			}else {
				holder.iv_center.setImageResource(R.drawable.icon_tp_no);
				holder.iv_bottom.setImageResource(R.drawable.line_gray);
				holder.iv_top.setImageResource(R.drawable.line_gray);
			}
		}
		// 首项不画上方连线，末项不画下方连线
		if(position == 0){
			// Resource id 0 removes the image from the ImageView.
			holder.iv_top.setImageResource(0);
		}
		// Example: with 3 steps, position 2 clears its bottom line. With a single step, position 0
		// clears both the top and bottom lines.
		if(getCount() - 1 == position){
			holder.iv_bottom.setImageResource(0);
		}
		
		return rowView;
	}
	
	public class Holder {
		private ImageView iv_top;
		private ImageView iv_center;
		private ImageView iv_bottom;
		
		private TextView tv_name;
		private TextView tv_info;
		
	}
}
