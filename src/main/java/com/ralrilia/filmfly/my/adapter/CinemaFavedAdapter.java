/*
 * Binds a list of favourited cinemas, showing each one's name, address, minimum price and distance
 * from the location saved in the "city" preferences. Tapping a row opens the cinema detail
 * fragment for a result with request code 2000.
 */
package com.ralrilia.filmfly.my.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;

import com.baidu.mapapi.model.LatLng;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.film.activity.CinemaFilmDetailFragment;
import com.ralrilia.filmfly.film.entity.BaseCinema;

import java.util.List;

/**
 * 收藏的影院列表
 * 
 */
public class CinemaFavedAdapter extends LListAdapter<BaseCinema> {
	private BaseFragment fragment;
	private float lng,lat;

	public CinemaFavedAdapter(BaseFragment fragment, List<BaseCinema> mList) {
		super(fragment.getActivity(), mList);
		this.fragment = fragment;
		// The coordinates are read once, when the adapter is built, and default to 0.0 when
		// absent. Later changes to the preferences are not seen by an existing adapter.
		SharedPreferences sp = mContext.getSharedPreferences("city",Context.MODE_PRIVATE);
		lng = sp.getFloat("lng", 0.0f);
		lat = sp.getFloat("lat", 0.0f);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.cinema_film_item,
					null);
			holder.cinema_name = (TextView) convertView
					.findViewById(R.id.cinema_name);
			holder.address = (TextView) convertView
					.findViewById(R.id.cinema_address);
			holder.price = (TextView) convertView.findViewById(R.id.cinema_price);
			holder.distance = (TextView) convertView.findViewById(R.id.cinema_distance);
			holder.layout = (FrameLayout) convertView.findViewById(R.id.film_layout);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final BaseCinema cinema = mList.get(position);
		holder.cinema_name.setText(cinema.getName());
		holder.address.setText(cinema.getAddr());
		holder.price.setText(cinema.getMin_price());
		// LatLng takes latitude first. The cinema's lat and lng strings must be numeric, or
		// Float.valueOf throws while the row binds.
		LatLng loc = new LatLng(lat, lng);
		LatLng clocal = new LatLng(Float.valueOf(cinema.getLat()), Float.valueOf(cinema.getLng()));
		String distans = CommonUtil.getDistance(loc, clocal) + "";
		// The whole-kilometre distance is shown with "km" appended, e.g. "3.0km".
		holder.distance.setText(distans+"km");
		
		holder.layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CinemaFilmDetailFragment frag = CinemaFilmDetailFragment.newInstance(cinema,"1");
				// The request code 2000 is what the hosting fragment's result handler must match
				// to tell this return apart.
				fragment.startFragmentForResult(frag, 2000);
			}
		});
		return convertView;
	}

	public class Holder {
		TextView cinema_name;
		TextView address;
		TextView price;
		TextView distance;
		FrameLayout layout;
	}
}
