/*
 * Lists cinemas with name, address and distance from a stored city point. Tapping a row opens the
 * cinema's detail fragment, and tapping the phone icon opens a PhoneDialog for its number. The
 * reference point is read from preferences once in the constructor and reused for every row.
 */
package com.ralrilia.filmfly.film.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.baidu.mapapi.model.LatLng;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.dialog.PhoneDialog;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.film.activity.CinemaFilmDetailDetailFragment;
import com.ralrilia.filmfly.film.entity.BaseCinema;

import java.util.List;

public class TuanAllCinemaAdapter extends LListAdapter<BaseCinema> {

	private BaseFragment mFragment;

	/**
	 * Read from the private "city" preferences; both default to 0 when absent, so distances are
	 * then measured from latitude 0, longitude 0.
	 */
	private float lng, lat;
	private PhoneDialog mPhoneDialog;

	public TuanAllCinemaAdapter(BaseFragment fragment, List<BaseCinema> list) {
		super(fragment.getContext(), list);
		mFragment = fragment;
		SharedPreferences sp = mContext.getSharedPreferences(
				"city", Activity.MODE_PRIVATE);
		lng = sp.getFloat("lng", 0);
		lat = sp.getFloat("lat", 0);
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext,
					R.layout.tuan_detail_list_item, null);
			holder.cinema_name = (TextView) convertView
					.findViewById(R.id.cinema_name);
			holder.address = (TextView) convertView.findViewById(R.id.cinema_address);
			holder.distance = (TextView) convertView.findViewById(R.id.cinema_distance);
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.layout);
			holder.phone = (ImageView) convertView.findViewById(R.id.phone);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final BaseCinema cinema = mList.get(pos);

		holder.cinema_name.setText(cinema.getName());
		holder.address.setText(cinema.getAddr());
		// LatLng takes latitude first, so both points are built as (lat, lng) here and for the
		// cinema below.
		LatLng pt1 = new LatLng(lat, lng);
		LatLng pt2 = new LatLng(Float.valueOf(cinema.getLat()).floatValue(),
		Float.valueOf(cinema.getLng()).floatValue());
		// The value from CommonUtil.getDistance is shown with a "KM" suffix.
		holder.distance.setText(CommonUtil.getDistance(pt1,pt2)+"KM");
		holder.layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mFragment.startFragment(CinemaFilmDetailDetailFragment
						.newInstance(cinema.getId()));
			}
		});
		holder.phone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When the cinema has no number per Utils.isNotNull, the tap does nothing.
				if(Utils.isNotNull(cinema.getTel())){
					// A new dialog is made on each tap; the field holds only the latest one.
					mPhoneDialog = new PhoneDialog(mFragment, cinema.getTel());
					mPhoneDialog.show();
				}
			}
		});
		return convertView;
	}

	public class Holder {
		LinearLayout layout;
		TextView cinema_name, address,distance;
		ImageView phone;
	}
}
