/*
 * Fills each voucher row of quan_pay_item as a read-only, greyed entry. When a row is first
 * inflated, the check box and icon are hidden, the background is switched and the text turns grey.
 * getView then writes title, expiry text, pin, value and info from the Quan at that position. A
 * Holder kept in the view tag lets recycled rows skip the view lookups.
 */
package com.ralrilia.filmfly.my.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.entity.Quan;

import java.util.List;

/**
 * Expired or used exchange vouchers, shown greyed out in the voucher row and not selectable.
 */
public class UnavailableQuanAdapter extends LListAdapter<Quan> {

	public UnavailableQuanAdapter(BaseFragment fragment, List<Quan> list, int type) {
		// The list goes to LListAdapter, where getView reads it back as mList.
		super(fragment.getActivity(), list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.quan_pay_item, null);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
			holder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
			holder.cb_hb = (CheckBox) convertView.findViewById(R.id.cb_hb);
			holder.rl_main = (RelativeLayout) convertView.findViewById(R.id.rl_main);
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.tv_yuan = (TextView) convertView.findViewById(R.id.yuan);
			holder.info = (TextView) convertView.findViewById(R.id.info);
			// Styling is applied only at inflation. It still holds for recycled rows because every
			// row of this adapter gets the same look.
			holder.cb_hb.setVisibility(View.GONE);
			holder.iv_icon.setVisibility(View.GONE);
			holder.rl_main.setBackgroundResource(R.drawable.bg_rb1);
			holder.tv_name.setTextColor(0xff999999);
			holder.tv_time.setTextColor(0xff999999);
			holder.tv_money.setTextColor(0xff999999);
			holder.tv_yuan.setTextColor(0xff999999);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Quan item = mList.get(position);
		holder.tv_name.setText(item.getTitle());
		holder.tv_time.setText(item.getExpired_txt());
		// The pin is shown as in QuanPayAdapter, with "密码" read as "券号".
		holder.tv_info.setText(Utils.isNotNull(item.getPin()) ? item.getPin().replace("密码", "券号") : "");
		holder.tv_money.setText(item.getVal());
		// A null or empty pin or info becomes empty text, so a recycled row never keeps the
		// previous voucher's values. Title, expiry and value are set as they come.
		holder.info.setText(Utils.isNotNull(item.getInfo()) ? item.getInfo() : "");
		return convertView;
	}

	/**
	 * Caches a row's views in the convertView tag. tv_yuan and info come from the ids yuan and
	 * info.
	 */
	public class Holder {
		TextView tv_name, tv_time, tv_money, tv_info, tv_yuan, info;
		CheckBox cb_hb;
		RelativeLayout rl_main;
		ImageView iv_icon;
	}
}
