/*
 * Shows a list of cinemas that the caller supplies when it creates the fragment. newInstance
 * stores the list in the arguments bundle under "cinema", and initData reads it back under the
 * same key and binds it to the list view through TuanAllCinemaAdapter.
 */
package com.ralrilia.filmfly.film.activity;

import android.os.Bundle;

import cn.com.dordaren.base.activity.BaseFragment;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.film.adapter.TuanAllCinemaAdapter;
import com.ralrilia.filmfly.film.entity.BaseCinema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TuanAllCinemaFragment extends BaseQFragment {
    private List<BaseCinema> mList;
    private MyListView mListView;
    private TuanAllCinemaAdapter mAdapter;

    public static BaseFragment newInstance(List<BaseCinema> list) {
        BaseFragment instance = new TuanAllCinemaFragment();
        Bundle b = new Bundle();
        // The cast needs a List that is also Serializable, such as ArrayList. Any other List
        // throws ClassCastException here, before the fragment is created.
        b.putSerializable("cinema", (Serializable) list);
        instance.setArguments(b);
        return instance;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.tuan_all_cinema_fragment;
    }

    @Override
    public String getNavTitle() {
        return "全部影院";
    }

    @Override
    public void initComponent() {
        // initData calls setAdapter on mListView, so this lookup must run first.
        mListView = (MyListView) getView().findViewById(R.id.list_view);

    }

    @Override
    public void initData() {
        showNavBar();

        mList = new ArrayList<BaseCinema>();
        // The key must match the one written in newInstance. With any other key, getSerializable
        // returns null and the adapter gets a null list.
        mList = (List<BaseCinema>) getArguments().getSerializable("cinema");

        mAdapter = new TuanAllCinemaAdapter(this, mList);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void setListener() {

    }
}
