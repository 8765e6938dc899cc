/*
 * Empty-state screen for pending payments: it reuses the unused-orders layout and its view ids,
 * shows the empty panel with its own message and hides the list, and it loads no data and sets no
 * listeners.
 */
package com.ralrilia.filmfly.my.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.widget.xlistview.XListView;

public class PendingPayFragment extends BaseQFragment {

    private LinearLayout mLlNo;
    private TextView mTvNo;
    private XListView mPendingListview;


    @Override
    public void initComponent() {

        mLlNo =(LinearLayout) getView().findViewById(R.id.ll_no);
        mTvNo = (TextView)getView().findViewById(R.id.tv_no);
        // The list id is the one named for the unused-orders screen, since both fragments share
        // the no_comsumption_fragment layout.
        mPendingListview =(XListView)getView().findViewById(R.id.no_comsume_listview);

    }

    @Override
    public void initData() {

        mLlNo.setVisibility(View.VISIBLE);
        mTvNo.setText("您还没有待付款的订单");
        mPendingListview.setVisibility(View.GONE);
    }

    @Override
    public void setListener() {

    }

    @Override
    public int getContentViewResource() {
        return R.layout.no_comsumption_fragment;
    }

    @Override
    public String getNavTitle() {
        return "";
    }
}
