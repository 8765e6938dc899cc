/*
 * ViewHolder for the shared city row: it looks up the two TextViews once at creation, and bind
 * hides the letter view and shows only the city's name.
 */
package com.ralrilia.filmfly.main.entity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralrilia.filmfly.R;

public class CityHolder extends RecyclerView.ViewHolder {
    TextView sortKey;
    TextView cityName;
    public CityHolder(View itemView) {
        super(itemView);
        sortKey = (TextView) itemView.findViewById(R.id.city_list_item_tv_sortKey);
        cityName = (TextView) itemView.findViewById(R.id.city_list_item_tv_cityName);
    }

    public void bind(City city) {
        sortKey.setVisibility(View.GONE);
        cityName.setText(city.getName());
    }
}
