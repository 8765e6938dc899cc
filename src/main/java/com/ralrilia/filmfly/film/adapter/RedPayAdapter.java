package com.ralrilia.filmfly.film.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.entity.Coupon;

import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.utils.Utils;

/**
 * Red packet list. Type 7 (paying an order) shows a check box per row and greys out the red
 * packets that cannot be used, marking them with setOnClick(true) so taps on them are ignored;
 * other types show plain rows.
 */
public class RedPayAdapter extends LListAdapter<Coupon> {
	private int type;
	private String movieId;
	/**
	 * Static and keyed by row position, like QuanPayAdapter. Read in getView only for type 7, so
	 * initBoolean must run before rows are drawn there.
	 */
	public static HashMap<Integer, Boolean> isSelected;

	public RedPayAdapter(BaseFragment fragment, List<Coupon> list, int type) {
		super(fragment.getActivity(), list);
		this.type = type;
	}

	public void setMovieId(String movieId) {
		this.movieId = movieId;
	}

	/**
	 * Resets every row to unchecked. It must run again whenever the list size changes.
	 */
	public void initBoolean() {
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < mList.size(); i++) {
			isSelected.put(i, false);
		}
	}

	/**
	 * A red packet limited to some movies cannot be used for another movie, and one marked
	 * canUse "0" cannot be used at all.
	 */
	private boolean canUse(Coupon coupon) {
		if ("0".equals(coupon.getCanUse())) {
			return false;
		}
		List<String> only = coupon.getMovieOnly();
		return !Utils.isNotNull(movieId) || only == null || only.isEmpty() || only.contains(movieId);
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
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Coupon coupon = mList.get(position);
		holder.tv_name.setText(coupon.getTitle());
		holder.tv_time.setText(coupon.getExpired());
		holder.tv_money.setText(coupon.getVal());
		holder.tv_info.setVisibility(View.GONE);
		holder.info.setText(Utils.isNotNull(coupon.getTxt0()) ? coupon.getTxt0() : "");
		holder.iv_icon.setVisibility(View.GONE);
		if (type == 7) {
			holder.cb_hb.setVisibility(View.VISIBLE);
			holder.cb_hb.setChecked(isSelected.get(position));
			coupon.setOnClick(!canUse(coupon));
		} else {
			holder.cb_hb.setVisibility(View.GONE);
		}
		// Grey goes with setOnClick(true), orange with a usable red packet, as in QuanPayAdapter.
		int color = coupon.isOnClick() ? 0xff999999 : 0xffff9900;
		holder.rl_main.setBackgroundResource(coupon.isOnClick() ? R.drawable.bg_rb1 : R.drawable.bg_rb);
		holder.tv_name.setTextColor(color);
		holder.tv_time.setTextColor(color);
		holder.tv_money.setTextColor(color);
		holder.tv_yuan.setTextColor(color);
		return convertView;
	}

	public class Holder {
		TextView tv_name, tv_time, tv_money, tv_info, tv_yuan, info;
		CheckBox cb_hb;
		RelativeLayout rl_main;
		ImageView iv_icon;
	}
}
