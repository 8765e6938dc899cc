/*
 * Shows a grid of photos passed in through fragment arguments, with the title used as the
 * navigation title. newInstance packs the title, the photo list and an info string. initData
 * unpacks them and hands the photos, title and info to TotalGridAdapter, which builds the grid
 * cells.
 */
package com.ralrilia.filmfly.film.activity;

import android.os.Bundle;
import android.widget.GridView;

import cn.com.dordaren.base.activity.BaseFragment;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.film.adapter.TotalGridAdapter;
import com.ralrilia.filmfly.film.entity.Photos;

import java.util.ArrayList;
import java.util.List;

public class ImageTotalFragment extends BaseQFragment{

    private GridView mGridView;
    private TotalGridAdapter mAdapter;
    private int mImageThumbSpacing;
    private String mName;
    private List<Photos> mPhotos;
    private String mInfo;

    /**
     * Photos travel as a parcelable list under "photos", alongside "name" and "info".
     */
    public static BaseFragment newInstance(String title,ArrayList<Photos> list,String text){
        BaseFragment fragment = new ImageTotalFragment();
        Bundle bundle = new Bundle();
        bundle.putString("name", title);
        bundle.putParcelableArrayList("photos", list);
        bundle.putString("info",text);
        fragment.setArguments(bundle);
        return  fragment;

    }

    @Override
    public String getNavTitle() {
        // A missing name gives an empty title rather than null.
        return getArguments().getString("name") == null ? ""
                : getArguments().getString("name");
    }

    @Override
    public void initComponent() {
        mGridView  = (GridView) getView().findViewById(R.id.gridview);
        mImageThumbSpacing =  getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
    }
    @Override
    public void initData() {
        showNavBar();
        mName = getArguments().getString("name");
        mInfo = getArguments().getString("info");
        // The list comes back from the arguments, and a null list would fail on the size() call
        // below.
        mPhotos = getArguments().getParcelableArrayList("photos");

        String[] urls = new String[mPhotos.size()];

        for(int i = 0; i < mPhotos.size(); i++){
            urls[i] = mPhotos.get(i).getUrl();
        }

        mAdapter =new TotalGridAdapter(this,mPhotos,mName,mInfo);

        mGridView.setAdapter(mAdapter);
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getContentViewResource() {
        return R.layout.image_total_gridview;
    }

    @Override
    public void setListener() {

    }


}
