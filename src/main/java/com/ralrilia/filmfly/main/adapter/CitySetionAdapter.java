/*
 * Sectioned adapter that reuses the city row layout, hiding the letter view on item rows and the
 * name view on header rows. The constructor walks the city list once to record each first letter
 * and the city that first carries it, in the same way as CityAdapter does while rendering.
 */
package com.ralrilia.filmfly.main.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;

import com.hb.views.SectionedBaseAdapter;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.main.entity.City;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CitySetionAdapter extends SectionedBaseAdapter {

    private StringBuffer buffer;
    private List<String> firstList;
    private BaseFragment mFragment;
    private Map<String, List<String>> mMap;
    private List<String> mSections;

    public CitySetionAdapter(BaseFragment fragment, List<City> mList) {
        buffer = new StringBuffer();
        firstList = new ArrayList<String>();
        this.mFragment = fragment;
        // For letters A, A, B on cities Anqing, Aomen, Beijing, buffer ends as "AB" and firstList
        // holds Anqing and Beijing; letters are upper-cased first so a and A count once.
        for (int i = 0; i < mList.size(); i++) {
            City city = mList.get(i);
            String ch = city.getFletter().toUpperCase();
            String cityName = city.getName();

            if (buffer.indexOf(ch) == -1) {
                buffer.append(ch);
                firstList.add(cityName);
            }
        }
    }


    @Override
    public Object getItem(int section, int position) {
        return null;
    }

    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    @Override
    public int getSectionCount() {
        return 0;
    }

    @Override
    public int getCountForSection(int section) {
        return 0;
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            // The context is taken from the fragment each time a row is inflated.
            convertView = View.inflate(mFragment.getContext(), R.layout.activity_city_list_item, null);
            holder.sortKey = (TextView) convertView.findViewById(R.id.city_list_item_tv_sortKey);
            holder.cityName = (TextView) convertView.findViewById(R.id.city_list_item_tv_cityName);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Item rows show only the name area; the letter view is hidden.
        holder.sortKey.setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mFragment.getContext(), R.layout.activity_city_list_item, null);
            holder.sortKey = (TextView) convertView.findViewById(R.id.city_list_item_tv_sortKey);
            holder.cityName = (TextView) convertView.findViewById(R.id.city_list_item_tv_cityName);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Header rows are the same layout with the name view hidden, leaving only the letter view.
        holder.cityName.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Caches the row's two TextViews in the view tag so recycled rows skip findViewById.
     */
    public class Holder {
        private TextView sortKey;
        private TextView cityName;
    }
}
