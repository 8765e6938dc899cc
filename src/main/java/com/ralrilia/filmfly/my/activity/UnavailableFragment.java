/*
 * Shows a paged, pull-to-refresh list of card records fetched from the cardUnavaiable2 endpoint.
 * initData binds an adapter to mCardList and calls query, which posts the stored token, token_id
 * and the current mPage. A successful reply goes to mHandler as a CARD_SUCCESS message; the
 * handler clears the list when mPage is 1 and then appends the page. Reply codes 40013, 40010 or
 * 40011 call token, which gets fresh credentials from pubInit, stores them in mConfig and repeats
 * query. Pull-down and a recharge_type 16 event reset mPage to 1, and pull-up advances it.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.ILoadingLayout;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.PullToRefreshListView;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragmentEventBus;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.film.adapter.UnavailableCardAdapter;
import com.ralrilia.filmfly.film.entity.Card;
import com.ralrilia.filmfly.film.entity.CardToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 失效观影通
 * 
 */
public class UnavailableFragment extends BaseQFragmentEventBus {

	private PullToRefreshListView mUnAvailListView;
	private List<Card> mCardList;
	private UnavailableCardAdapter mAdapter;
	private AppConfig mConfig;
	/**
	 * CARD_SUCCESS is 100 and is the only code handleMessage acts on; the CARD_FAIL message from
	 * the error listener falls through to return false.
	 */
	private final int CARD_SUCCESS = 100, CARD_FAIL = 1;
	/**
	 * mPage is the 1-based number sent as "page", and mHandler checks it to decide whether to
	 * clear; mType is read from the "type" argument and only handed to the adapter.
	 */
	private int mPage = 1, mType = 0;

	/**
	 * initData reads the type back from the "type" key of this bundle via getArguments(), so
	 * instances are expected to come from this factory.
	 */
	public static BaseFragment newInstance(int type) {
		BaseFragment fragment = new UnavailableFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void initComponent() {
		mUnAvailListView = (PullToRefreshListView) getView().findViewById(R.id.unavailable_listview);
	}

	@Override
	public void initData() {
		showNavBar();
		mConfig = AppConfig.getAppConfig(getContext());

		setPullToRefreshLable();
		// Mode.BOTH turns on both the header and the footer, so either refresh callback can fire.
		mUnAvailListView.setMode(Mode.BOTH);

		mType = getArguments().getInt("type");

		mCardList = new ArrayList<Card>();
		// This list is created once; mHandler later clears and extends it in place and then calls
		// notifyDataSetChanged.
		mAdapter = new UnavailableCardAdapter(this, mCardList, mType);
		mUnAvailListView.setAdapter(mAdapter);
		query();
	}

	private void setPullToRefreshLable() {
		// The (true, false) proxy is the pull-down header, and the (false, true) proxy below is
		// the pull-up footer.
		ILoadingLayout label = mUnAvailListView.getLoadingLayoutProxy(true, false);
		label.setPullLabel("下拉刷新...");
		label.setLoadingDrawable(getContext().getResources().getDrawable(R.drawable.default_ptr_flip));
		label.setRefreshingLabel("正在刷新中...");
		label.setReleaseLabel("释放即可刷新");
		label = mUnAvailListView.getLoadingLayoutProxy(false, true);
		label.setLoadingDrawable(getContext().getResources().getDrawable(android.R.color.transparent));
		label.setPullLabel("松开加载更多");
		label.setRefreshingLabel("加载中...");
		label.setReleaseLabel("释放即可加载更多");
	}

	@Override
	public void setListener() {
		mUnAvailListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = StringUtils.getDateTime();
				refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + label);
				// Resetting to 1 makes mHandler drop the old rows when the reply arrives, so the
				// list is replaced.
				mPage = 1;
				query();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down asks for page 1 again and pull-up for the next page.
				refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
				// From page 1, two pull-ups request page=2 and then page=3, and each page is
				// appended below the rows already shown.
				mPage++;
				query();
			}
		});
		mUnAvailListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}

		});
	}

	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == CARD_SUCCESS) {
				// endLoading runs first here, while the pull indicator is closed only after the
				// adapter has been notified.
				endLoading();
				// 如果页面为首页 二清楚data
				if (mPage == 1) {
					mCardList.clear();
				}
				CardToken data = (CardToken) msg.obj;
				List<Card> list = data.getList();
				// A page without a list adds nothing.
				if (list != null) {
					// An empty list passes the check and adds nothing; on page 1 the earlier clear
					// still leaves the display empty.
					mCardList.addAll(list);
				}
				mAdapter.notifyDataSetChanged();
				mUnAvailListView.onRefreshComplete();
			}
			return false;
		}
	});

	/**
	 * startLoading runs first. The success and plain-failure branches end loading, and the
	 * token-retry branch ends it only through token's failure paths or the repeated query.
	 */
	public void query() {
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		Map<String, String> params = AppInterface.getParams();
		params.put("token_id", token_id);
		params.put("token", token);
		params.put("page", "" + mPage);
		mQueryRequest = SethVolleyUtils.post(AppInterface.cardUnavaiable2(), params, new TypeToken<BaseResponse<CardToken>>() {
		}.getType(), new Listener<BaseResponse<CardToken>>() {

			@Override
			public void onResponse(BaseResponse<CardToken> response) {
				if (response.isSuccessed()) {
					Message msg = new Message();
					msg.obj = response.getData();
					msg.what = CARD_SUCCESS;
					mHandler.sendMessage(msg);
				} else if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
					// 去请求ONLINE TOKEN
					token(1);
				} else {
					// Any other failure code shows the server's message and stops loading without
					// retrying.
					Utils.showToast(response.getRet_message());
					endLoading();
					mUnAvailListView.onRefreshComplete();
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				mHandler.sendEmptyMessage(CARD_FAIL);
				endLoading();
				mUnAvailListView.onRefreshComplete();
			}

		});
	}

	/**
	 * Builds a signed pubInit request from the stamp, sign, app version, device ID and passport;
	 * on success it stores the returned token and token_id in mConfig, then reruns query with the
	 * same mPage.
	 */
	public void token(final int flag) {
		String stamp = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String client_ver = DeviceUtils.getVersionName(getContext());
		String imei = DeviceUtils.getDeviceID(getContext());
		String passort = mConfig.getPassort();

		Map<String, String> params = new HashMap<String, String>();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("stamp", stamp);
		params.put("sign", sign);
		params.put("client_ver", client_ver);
		params.put("device_imei", imei);
		params.put("device_os", AppInterface.DEVICE_OS);

		// Uses AppInterface.MEMBER_PASSPORT when the stored passport does not pass
		// Utils.isNotNull.
		if (Utils.isNotNull(passort)) {
			params.put("member_passport", passort);
		} else {
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}

		SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>() {
		}.getType(), new Listener<BaseResponse<RToken>>() {

			@Override
			public void onResponse(BaseResponse<RToken> response) {
				if (response.isSuccessed()) {
					// Both values are written before query runs, because query reads them back
					// from mConfig.
					mConfig.setToken(response.getData().getToken().getToken());
					mConfig.setToken_id(response.getData().getToken().getToken_id());
					query();
				} else {
					endLoading();
					mUnAvailListView.onRefreshComplete();
				}
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				endLoading();
				mUnAvailListView.onRefreshComplete();
			}
		});
	}

	@Override
	public void onEventMainThread(EventMsg msg) {
		// Only a "recharge_type" of 16 reloads the list from page 1; any other event is ignored.
		int code = msg.data.getInt("recharge_type");
		if (code == 16) {
			mPage = 1;
			query();
		}
	};

	@Override
	public int getContentViewResource() {
		return R.layout.unavailable_fragment;
	}

	@Override
	public String getNavTitle() {
		return "失效观影通";
	}
}
