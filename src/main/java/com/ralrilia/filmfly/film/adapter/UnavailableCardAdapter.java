/*
 * Lists cards with name, expiry text, card number and an amount; tapping a row opens
 * MyMovieCardInfoFragment for that card. A card of type "1" shows a coupon count, plus a second
 * line with the coupon value and unit. Any other type shows the balance. A static selection map,
 * reset by initBoolean, is also exposed.
 */
package com.ralrilia.filmfly.film.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.entity.Card;
import com.ralrilia.filmfly.my.activity.MyMovieCardInfoFragment;

import java.util.HashMap;
import java.util.List;

public class UnavailableCardAdapter extends LListAdapter<Card>{

	private BaseFragment fragment;
	/**
	 * Static, so one map is shared by every instance of this adapter; each initBoolean call
	 * replaces it.
	 */
	public static HashMap<Integer, Boolean> isSelected;
	private int type;

	public UnavailableCardAdapter(BaseFragment fragment, List<Card> list,int type) {
		super(fragment.getActivity(), list);
		this.fragment = fragment;
		this.type=type;
	}

	/**
	 * Maps each position from 0 to size-1 to false, so three cards give {0=false, 1=false,
	 * 2=false}; call it after the list is filled, since positions added later get no entry.
	 */
	public void initBoolean(){
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < mList.size(); i++) {
			isSelected.put(i, false);
		}
	}
	
	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		Holder holder;
		if(convertView == null){
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.unavailablecard, null);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_passwd = (TextView) convertView.findViewById(R.id.tv_password);
			holder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
			holder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
			holder.cb_hb = (CheckBox) convertView.findViewById(R.id.cb_hb);
			holder.rl_main = (RelativeLayout) convertView.findViewById(R.id.rl_main);
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.second_card = (TextView) convertView.findViewById(R.id.second_card);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		
		final Card card = mList.get(i);
		holder.tv_name.setText(card.getCard_name());
		holder.tv_time.setText(card.getExpired_txt());
		holder.tv_info.setText("卡号:"+card.getCard_no());
		// A null or empty type falls to the balance branch without calling equals on it.
		if(!TextUtils.isEmpty(card.getCard_type())&&card.getCard_type().equals("1")){
			holder.tv_money.setText(card.getCoupon_num()+"");
			// Both branches set second_card's visibility, so a recycled row never keeps the other
			// type's line.
			holder.second_card.setVisibility(View.VISIBLE);
			holder.second_card.setText(card.getCoupon_val()+card.getUnit_val());
		}else{
			holder.tv_money.setText(card.getBalance()+"");
			holder.second_card.setVisibility(View.GONE);
		}
		holder.rl_main.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The card object itself is handed over, along with the fixed arguments -1 and 1.
				fragment.startFragment(MyMovieCardInfoFragment.newInstance(-1,1,card));
			}
		});
		return convertView;
	}

	public class Holder {
		RelativeLayout rl_main;
		ImageView iv_icon;
		TextView tv_name, tv_time, tv_info, tv_passwd, tv_money,tv_num,second_card;
		CheckBox cb_hb;
	}
}
