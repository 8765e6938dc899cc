/*
 * Shows a fixed empty state saying the user has no completed orders, with the list view hidden and
 * no data loaded.
 */
package com.ralrilia.filmfly.my.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.widget.xlistview.XListView;

public class CompletedFragment extends BaseQFragment {
	private LinearLayout mLlNo;
	private TextView mTvNo;
	private XListView mCompletedListview;

	@Override
	public int getContentViewResource() {
		return R.layout.no_comsumption_fragment;
	}

	@Override
	public String getNavTitle() {
		// The empty title leaves the navigation title blank for this page.
		return "";
	}

	@Override
	public void initComponent() {
		mLlNo = (LinearLayout) getView().findViewById(R.id.ll_no);
		mTvNo = (TextView) getView().findViewById(R.id.tv_no);
		mCompletedListview = (XListView) getView().findViewById(R.id.no_comsume_listview);
	}

	@Override
	public void initData() {
		// The empty-state text is set here on every initData call, independent of any order data.
		mLlNo.setVisibility(View.VISIBLE);
		mTvNo.setText("您还没有已完成的订单");
		mCompletedListview.setVisibility(View.GONE);

	}

	@Override
	public void setListener() {
	}

}
