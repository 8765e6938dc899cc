/*
 * Shows the "participated activities" page, which always displays its empty-state layout with the
 * activity list hidden. No data is requested, and no listeners are attached.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.dordaren.base.activity.BaseFragment;

import com.handmark.pulltorefresh.PullToRefreshScrollView;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.widget.MyListView;

/**
 * 我参与的活动
 */
public class MyActiveFragment extends BaseQFragment {

    private LinearLayout mLlNo;

    private PullToRefreshScrollView mScrollView;
    private MyListView mListView;

    private final int ACTIVIE_SUCCESS = 0;
    private final int ACTIVIE_FAIL = 1;
    private final int ACTIVIE_ERROR = 2;

    public static BaseFragment newInstance() {
        BaseFragment myCollectFragment = new MyActiveFragment();
        Bundle bundle = new Bundle();
        myCollectFragment.setArguments(bundle);
        return myCollectFragment;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.my_active_fragment;
    }

    @Override
    public String getNavTitle() {
        return "参与的活动";
    }

    @Override
    public void setListener() {
    }

    @Override
    public void initComponent() {
        mLlNo = (LinearLayout) getView().findViewById(R.id.ll_no);
        mScrollView = (PullToRefreshScrollView) getView().findViewById(R.id.pull_refresh_scrollview);
        mListView = (MyListView) getView().findViewById(R.id.lv_active);
    }

    @Override
    public void initData() {
        showNavBar();
        // The empty-state view is shown unconditionally, and the list stays hidden.
        mLlNo.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
    }
}
