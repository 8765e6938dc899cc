/*
 * List adapter for search results that shows each city as a plain name row, reusing the city row
 * layout with the letter header always hidden; updateListView replaces the shown list.
 */
package com.ralrilia.filmfly.main.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.main.entity.City;

import java.util.List;

public class SearchAdapter extends LListAdapter<City> {

    public SearchAdapter(Context context, List<City> mList) {
        super(context, mList);
     }

    /**
     * 传入新的数据 刷新ui的方 法
     */
    public void updateListView(List<City> mList) {
        // Keeps the caller's list object itself, so later changes to it show on the next refresh.
        this.mList = mList;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.activity_city_list_item, null);
            holder.sortKey = (TextView) convertView.findViewById(R.id.city_list_item_tv_sortKey);
            holder.cityName = (TextView) convertView.findViewById(R.id.city_list_item_tv_cityName);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        City city = mList.get(position);

        // Hidden on every bind, so a recycled row never shows a letter.
        holder.sortKey.setVisibility(View.GONE);
        holder.cityName.setText(city.getName());
        return convertView;
    }

    public class Holder {
        TextView sortKey;
        TextView cityName;
    }
}
