/*
 * Lists cinemas with name, address and distance from a location saved in the "city"
 * SharedPreferences. The constructor reads the stored lng and lat once, defaulting each to 0 when
 * missing, and getView measures from that point to each cinema's own coordinates with
 * CommonUtil.getDistance. Tapping a row starts CinemaFilmDetailDetailFragment for that cinema's
 * id, and tapping the phone icon opens a PhoneDialog only when the cinema has a number. Row data
 * comes from mShowObjects, held by BaseFootviewAdapter.
 */
package com.ralrilia.filmfly.film.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.baidu.mapapi.model.LatLng;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.dialog.PhoneDialog;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.film.activity.CinemaFilmDetailDetailFragment;
import com.ralrilia.filmfly.film.entity.BaseCinema;

public class FootviewAdapter extends BaseFootviewAdapter<BaseCinema> {
    private PhoneDialog mPhoneDialog;
    private BaseFragment mFragment;
    private float lng, lat;

    public FootviewAdapter(BaseFragment fragment, ListView listView) {
        super(fragment.getContext(), listView);

        this.mFragment = fragment;
        // The location is read only here, so a change saved later is not reflected until a new
        // adapter is built.
        SharedPreferences pre = mContext.getSharedPreferences("city", Context.MODE_PRIVATE);
        lng = pre.getFloat("lng", 0);
        lat = pre.getFloat("lat", 0);
    }

    @Override
    public View getView(int position, View conView, ViewGroup arg2) {
        Holder hold;
        if (conView == null) {
            hold = new Holder();
            conView = View.inflate(mContext, R.layout.tuan_detail_list_item, null);
            hold.cinema_name = (TextView) conView.findViewById(R.id.cinema_name);
            hold.address = (TextView) conView.findViewById(R.id.cinema_address);
            hold.distance = (TextView) conView.findViewById(R.id.cinema_distance);
            hold.layout = (LinearLayout) conView.findViewById(R.id.layout);
            hold.phone = (ImageView) conView.findViewById(R.id.phone);
            conView.setTag(hold);
        } else {
            hold = (Holder) conView.getTag();
        }
        final BaseCinema cinema = mShowObjects.get(position);
        hold.cinema_name.setText(cinema.getName());
        hold.address.setText(cinema.getAddr());
        // LatLng takes latitude first, so the stored lat and lng are passed in that order.
        LatLng p1 = new LatLng(lat, lng);
        // The cinema's coordinates are strings parsed with Float.valueOf; a non-numeric value
        // throws NumberFormatException while binding.
        LatLng p2 = new LatLng(Float.valueOf(cinema.getLat()), Float.valueOf(cinema.getLng()));
        // The label is the returned distance with "KM" appended.
        hold.distance.setText(CommonUtil.getDistance(p1, p2) + "KM");

        // New listeners are created on each bind and capture the final cinema, so a recycled row
        // always acts on the cinema it currently shows.
        hold.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.startFragment(CinemaFilmDetailDetailFragment.newInstance(cinema.getId()));
            }
        });
        hold.phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a number the tap does nothing; each tap with one replaces mPhoneDialog
                // with a new dialog.
                if (Utils.isNotNull(cinema.getTel())) {// 若有电话则打开对话框
                    mPhoneDialog = new PhoneDialog(mFragment, cinema.getTel());
                    mPhoneDialog.show();
                }
            }
        });
        return conView;
    }

    public class Holder {
        TextView cinema_name;
        TextView address;
        TextView distance;
        LinearLayout layout;
        ImageView phone;
    }

}
