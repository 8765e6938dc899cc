/*
 * List adapter for choosing a refund reason. Each row shows a Reason's name and a checkbox whose
 * state is read from the static isSelected map, keyed by position.
 */
package com.ralrilia.filmfly.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.my.entity.Reason;

import java.util.HashMap;
import java.util.List;

public class BackOrderWhyAdapter extends LListAdapter<Reason> {
	/**
	 * Static and shared by every instance of this adapter. It holds one entry per row index and
	 * must be filled by initBoolean before rows are drawn.
	 */
	public static HashMap<Integer, Boolean> isSelected;

	public BackOrderWhyAdapter(Context context, List<Reason> list) {
		super(context, list);
	}
	
	// 初始化isSelected的数据  
    public void initBoolean(){  
        // Every position from 0 to mList.size() - 1 is set to unchecked, for example 0..2 for
        // three reasons.
        isSelected=new HashMap<Integer, Boolean>();  
        for (int i = 0; i < mList.size(); i++) {  
            isSelected.put(i, false);  
        }  
    }  
	
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		View rowView = convertView; 
		if (rowView == null) {
			holder = new Holder();
			rowView = View.inflate(mContext, R.layout.back_order_why, null);
			holder.name = (TextView) rowView.findViewById(R.id.tv_order_why_name);
			holder.checkBox  = (CheckBox) rowView.findViewById(R.id.cb_order_why_cb);
			rowView.setTag(holder);
		}else{
			holder = (Holder) rowView.getTag();
		}
		
		Reason reason = mList.get(position);
		holder.name.setText(reason.getName());//退款原因名称
		// Unboxing a missing entry throws NullPointerException, so the map must cover every
		// position.
		holder.checkBox.setChecked(isSelected.get(position));
		return rowView;
	}
	
	public class Holder {
		private TextView name;
		private CheckBox checkBox;
	}
}
