/*
 * Lists cinemas as recycled rows showing name, address, minimum price, distance and four badges.
 * Each badge is shown or hidden from a string flag on BaseCinema. There are no plan times here, so
 * each row depends only on its one cinema. updateList swaps in a new list reference and redraws.
 */
package com.ralrilia.filmfly.film.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.entity.BaseCinema;

import java.util.List;

public class CinemaFilmAdapter extends LListAdapter<BaseCinema> {

	private BaseFragment fragment;

	public CinemaFilmAdapter(BaseFragment fragment, List<BaseCinema> mList) {
		super(fragment.getActivity(), mList);
		this.fragment = fragment;
	}

	/**
	 * Keeps the caller's list itself, so later changes to it show at the next redraw.
	 */
	public void updateList(List<BaseCinema> mList) {
		this.mList = mList;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		final Holder holder;
		if (convertView == null) {
			holder = new Holder();
			view = View.inflate(mContext, R.layout.cinema_film_item, null);
			holder.cinema_name = (TextView) view
					.findViewById(R.id.cinema_name);
			holder.address = (TextView) view
					.findViewById(R.id.cinema_address);
			holder.price = (TextView) view
					.findViewById(R.id.cinema_price);
			holder.distance = (TextView) view
					.findViewById(R.id.cinema_distance);
			holder.layout = (FrameLayout) view
					.findViewById(R.id.film_layout);
			holder.iv_like = (ImageView) view
					.findViewById(R.id.iv_like);
			holder.zuo = (ImageView) view
					.findViewById(R.id.zuo);
			holder.tuan = (ImageView) view
					.findViewById(R.id.tuan);
			holder.tuipiao = (ImageView) view
					.findViewById(R.id.tuipiao);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (Holder) view.getTag();
		}
		
		BaseCinema cinema=mList.get(position);
		holder.cinema_name.setText(cinema.getName());
		holder.address.setText(cinema.getAddr());
		holder.price.setText(cinema.getMin_price());
		holder.distance.setText(cinema.getDistance());

		// The favorite badge shows only when Utils.isNotNull accepts the flag and it equals "1";
		// any other case hides it.
		if (Utils.isNotNull(cinema.getHas_fav())&&cinema.getHas_fav().equals("1")) {
			holder.iv_like.setVisibility(View.VISIBLE);
		}else{
			holder.iv_like.setVisibility(View.GONE);
		}
		// The group-buy flag is parsed as a number, so "2" shows the badge just as "1" does, while
		// a non-numeric string throws NumberFormatException.
		if (Utils.isNotNull(cinema.getHas_tuan())&&Integer.parseInt(cinema.getHas_tuan())>0) {
			holder.tuan.setVisibility(View.VISIBLE);
		}else{
			holder.tuan.setVisibility(View.GONE);
		}
		// The refund and ticket flags use "1".equals, so a null flag hides the badge.
		if ("1".equals(cinema.getCan_refund())) {
			holder.tuipiao.setVisibility(View.VISIBLE);
		}else{
			holder.tuipiao.setVisibility(View.GONE);
		}
		if ("1".equals(cinema.getTicket())) {
			holder.zuo.setVisibility(View.VISIBLE);
		}else{
			holder.zuo.setVisibility(View.GONE);
		}
		return view;
	}
	/**
	 * Caches the row's views so recycled rows skip findViewById.
	 */
	public class Holder {
		TextView cinema_name;
		TextView price;
		TextView address;
		TextView distance;
		FrameLayout layout;
		ImageView iv_like;
		ImageView zuo;
		ImageView tuan;
		ImageView tuipiao;
	}
}
