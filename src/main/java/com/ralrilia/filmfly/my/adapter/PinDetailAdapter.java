/*
 * Lists group-buy codes with a checkbox each, whose checked states live in the static isSelected
 * map keyed by position; initBoolean must fill it before rows are drawn, because getView unboxes
 * isSelected.get(position).
 */
package com.ralrilia.filmfly.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.my.entity.Pins;

import java.util.HashMap;
import java.util.List;

// 团购券码选择列表
public class PinDetailAdapter extends LListAdapter<Pins> {
	/**
	 * Static, so all instances share one map and the last initBoolean call wins.
	 */
	public static HashMap<Integer,Boolean> isSelected;
	
	public PinDetailAdapter(Context context, List<Pins> l) {
		super(context, l);
	}

	public class Holder {
		private TextView tv_code;
		private CheckBox checkBox;

	}
	/**
	 * Selects only the first code: three pins give {0:true, 1:false, 2:false}; an empty list
	 * leaves the map empty.
	 */
	public void initBoolean() {
			isSelected = new HashMap<Integer, Boolean>();
			if(mList.size()>=1){
				isSelected.put(0, true);
				for (int i = 1; i < mList.size(); i++) {
					isSelected.put(i, false);
				}	
			}
		}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.tuan_pin_detail_item, null);

			holder.tv_code = (TextView) convertView.findViewById(R.id.tv_code);
			holder.checkBox=(CheckBox) convertView.findViewById(R.id.cb_order_code_cb);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Pins pin = mList.get(position);// 获得数据

		holder.tv_code.setText(pin.getPin());
		holder.checkBox.setChecked(isSelected.get(position));
		
		return convertView;
	}

}
