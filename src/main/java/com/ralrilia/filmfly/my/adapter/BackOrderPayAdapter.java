/*
 * List adapter for choosing a refund method. Each row shows a Method's name, its info text in a
 * server-given colour, and a checkbox. Checkbox states come from the static isSelected map, keyed
 * by row position and filled by initBoolean.
 */
package com.ralrilia.filmfly.my.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.my.entity.Method;

import java.util.HashMap;
import java.util.List;

/**
 * 退款方式适配器
 */
public class BackOrderPayAdapter extends LListAdapter<Method> {
	/**
	 * The map is static, so every instance of this adapter shares it. It must be filled by
	 * initBoolean before any row is drawn.
	 */
	public static HashMap<Integer, Boolean> isSelected;
	
	public BackOrderPayAdapter(Context context, List<Method> list) {
		super(context, list);
	}
	
	// 初始化isSelected的数据  
    public void initBoolean(){  
        // Replaces the map, so every checkbox starts unchecked. It must be called again after the
        // list grows, or new positions have no entry.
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
			rowView = View.inflate(mContext, R.layout.back_order_pay, null);
			holder.name = (TextView) rowView.findViewById(R.id.tv_order_pay_name);
			holder.content = (TextView) rowView.findViewById(R.id.tv_order_pay_content);
			holder.checkBox  = (CheckBox) rowView.findViewById(R.id.cb_order_pay_cb);
			rowView.setTag(holder);
		}else{
			holder = (Holder) rowView.getTag();
		}
		
		Method method = mList.get(position);
		holder.name.setText(method.getName());//退款方式名称
		holder.content.setText(method.getInfo());//退款信息
		// info_color is given without "#", so "ff6600" becomes "#ff6600". Color.parseColor throws
		// IllegalArgumentException on a malformed value.
		int colorOk = Color.parseColor("#"+method.getInfo_color());
		holder.content.setTextColor(colorOk);
		// get() returns a Boolean that is unboxed. A position without an entry gives null and
		// throws NullPointerException.
		holder.checkBox.setChecked(isSelected.get(position));
		return rowView;
	}
	
	public class Holder {
		private TextView name;
		private TextView content;
		private CheckBox checkBox;
	}
}
