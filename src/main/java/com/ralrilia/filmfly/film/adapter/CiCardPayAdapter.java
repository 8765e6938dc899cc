package com.ralrilia.filmfly.film.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.entity.Card;

import java.util.HashMap;
import java.util.List;

/**
 * Count-card coupons for payment, one row per coupon, each with its own check box. Unlike
 * CardPayAdapter the selection map belongs to this instance.
 */
public class CiCardPayAdapter extends LListAdapter<Card> {
	/**
	 * Keyed by row position. initBoolean must run before the first getView.
	 */
	public HashMap<Integer, Boolean> isSelected;

	public CiCardPayAdapter(Context context, List<Card> list) {
		super(context, list);
	}

	/**
	 * Resets every row to unchecked.
	 */
	public void initBoolean() {
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < mList.size(); i++) {
			isSelected.put(i, false);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.card_pay_item, null);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
			holder.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
			holder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
			holder.cb_hb = (CheckBox) convertView.findViewById(R.id.cb_hb);
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.edit_layout);
			holder.second_card = (TextView) convertView.findViewById(R.id.second_card);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Card card = mList.get(position);
		holder.tv_name.setText(card.getCard_name());
		holder.tv_time.setText(card.getExpired_txt());
		holder.tv_info.setText("卡号:" + card.getCard_no());
		// One coupon per row, so its value and unit are shown rather than the card's count.
		holder.tv_money.setText(card.getCoupon_val());
		holder.tv_num.setText(card.getUnit_val());
		holder.second_card.setVisibility(View.GONE);
		holder.iv_icon.setVisibility(View.GONE);
		holder.layout.setVisibility(View.GONE);
		holder.cb_hb.setVisibility(View.VISIBLE);
		holder.cb_hb.setChecked(isSelected.get(position));
		return convertView;
	}

	public class Holder {
		TextView tv_name, tv_time, tv_money, tv_num, tv_info, second_card;
		CheckBox cb_hb;
		ImageView iv_icon;
		LinearLayout layout;
	}
}
