/*
 * RecyclerView adapter for city search results that updates its rows in place with item animations
 * instead of a full refresh. It keeps its own copy of the cities. animateTo reconciles that copy
 * with a new list in three passes: removals, then additions, then moves. Each change goes through
 * removeItem, addItem or moveItem so the matching notify call fires. Matching relies on
 * City.equals through contains and indexOf.
 */
package com.ralrilia.filmfly.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.main.entity.City;
import com.ralrilia.filmfly.main.entity.CityHolder;

import java.util.ArrayList;
import java.util.List;

public class SearchRecleAdapter extends RecyclerView.Adapter<CityHolder> {

    private Context mCtx;
    private View.OnClickListener mListener;
    private final List<City>mCitys;
    private final LayoutInflater mInflater;

    public SearchRecleAdapter(Context context, List<City> citys, View.OnClickListener listener) {
        this.mInflater = LayoutInflater.from(context);
        // Copied so animateTo's edits never change the caller's list.
        this.mCitys = new ArrayList<>(citys);
        mCtx = context;
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mCitys == null ? 0 : mCitys.size();
    }

    @Override
    public void onBindViewHolder(CityHolder holder, int position) {
        holder.bind(mCitys.get(position));
    }

    @Override
    public CityHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.activity_city_list_item, parent, false);
        // One shared listener for every row; it receives the clicked row View, not a position.
        itemView.setOnClickListener(mListener);
        return new CityHolder(itemView);
    }

    public void animateTo(List<City> models) {
        // Example: current [A, B, C], new [C, A, D]: removal leaves [A, C], addition puts D at 2
        // giving [A, C, D], and moving A from 0 to 1 gives [C, A, D].
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<City> newModels) {
        // Walks backward so removing an item does not shift indices still to be visited.
        for (int i = mCitys.size() - 1; i >= 0; i--) {
            final City model = mCitys.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<City> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final City model = newModels.get(i);
            if (!mCitys.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<City> newModels) {
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final City model = newModels.get(toPosition);
            final int fromPosition = mCitys.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    public City removeItem(int position) {
        final City model = mCitys.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, City model) {
        mCitys.add(position, model);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final City model = mCitys.remove(fromPosition);
        mCitys.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }
}
