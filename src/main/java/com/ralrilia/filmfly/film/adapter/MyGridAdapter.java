/*
 * Backs a grid of ChargeOption amounts in which the selected cell changes look according to its
 * discount and manual flags. Selection lives in a static map from position to Boolean, which
 * initBoolean fills with false for every list item. getView reads that map for each cell, so
 * initBoolean has to run on the current list before the grid is drawn, and callers change
 * selection by writing to the map.
 */
package com.ralrilia.filmfly.film.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.entity.ChargeOption;

import java.util.HashMap;
import java.util.List;

public class MyGridAdapter extends LListAdapter<ChargeOption> {

	/**
	 * Static, so every instance shares one selection map; a missing key makes the Boolean unboxing
	 * in getView fail.
	 */
	public static HashMap<Integer, Boolean> isSelected;

	public MyGridAdapter(BaseFragment fragment, List<ChargeOption> list) {
		super(fragment.getActivity(), list);
	}

	// 初始化isSelected的数据
	public void initBoolean() {
		// Replaces any earlier map and marks every current position unselected, e.g. four options
		// give keys 0 to 3 all false.
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < mList.size(); i++) {
			isSelected.put(i, false);
		}
	}

	public class Holder {
		EditText et_money;
		TextView tv_money;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.charge_content_item,
					null);
			holder.tv_money = (TextView) convertView
					.findViewById(R.id.tv_money);
			holder.et_money = (EditText) convertView
					.findViewById(R.id.et_money);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		ChargeOption money = mList.get(position);
		// A selected manual option with discount "0" turns into an empty, focused edit field for
		// entering an amount; a fixed option with discount "0" shows its title on recharge_noze;
		// every other selected option uses recharge_ze.
		if (isSelected.get(position)) {
			if (money.getDiscount().equals("0")
					&& money.getManual().equals("1")) {
				final EditText et = holder.et_money;
				et.setText("");
				et.setVisibility(View.VISIBLE);
				et.setFocusable(true);
				et.setFocusableInTouchMode(true);
				et.requestFocus();
				// The text was just cleared, so the cursor is placed at position 0.
				et.setSelection(et.getText().toString().trim().length());
				holder.tv_money.setVisibility(View.GONE);
				holder.et_money.setBackgroundResource(R.drawable.recharge_noze);
			} else if (money.getDiscount().equals("0")
					&& money.getManual().equals("0")) {
				holder.et_money.setVisibility(View.GONE);
				holder.tv_money.setVisibility(View.VISIBLE);
				holder.tv_money.setBackgroundResource(R.drawable.recharge_noze);
			} else {
				holder.et_money.setVisibility(View.GONE);
				holder.tv_money.setVisibility(View.VISIBLE);
				holder.tv_money.setBackgroundResource(R.drawable.recharge_ze);
			}

		} else {
			// Unselected cells always show the read-only title on the gray background, with the
			// edit field hidden.
			holder.tv_money.setBackgroundResource(R.drawable.bk_round_gray);
			holder.et_money.setVisibility(View.GONE);
			holder.tv_money.setVisibility(View.VISIBLE);
		}
		// Title is set on every bind, even when the edit field is showing instead of the text
		// view.
		holder.tv_money.setText(money.getTitle());
		return convertView;
	}
}
