/*
 * Fetches the user's saved cinemas from the cinemaFaved endpoint and shows them in a pull-down
 * list, or an empty-state layout when there are none. query() sends the token pair; a successful
 * reply passes the whole CinemaToken to the Handler, and initCinema rebuilds or extends the list
 * based on mPage. Replies with codes 40013, 40010 or 40011 call token(), which saves a new token
 * and runs query() again. A pull-down, a fragment result of 1000 and a "cinema_checked" event all
 * reload the list.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.ILoadingLayout;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshListView;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.activity.BaseQFragmentEventBus;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.film.entity.BaseCinema;
import com.ralrilia.filmfly.film.entity.CinemaToken;
import com.ralrilia.filmfly.my.adapter.CinemaFavedAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CinemaFavedFragment extends BaseQFragmentEventBus {
	private List<BaseCinema> mCinemaList;
	private PullToRefreshListView mListView;
	private LinearLayout mLayout;
	private final int FAVED_SUCCESS=0;
	private final int FAVED_FAIL=1;
	private AppConfig mConfig;
	private CinemaFavedAdapter mCinemaAdapter;
	/**
	 * The request never includes this value; it only decides whether initCinema clears the list
	 * before appending.
	 */
	private int mPage=1;

	public static BaseQFragment newInstance() {
		BaseQFragment fragment = new CinemaFavedFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	

	@Override
	public int getContentViewResource() {
		return R.layout.faved_fragment;
	}

	@Override
	public String getNavTitle() {
		return "收藏的影院";
	}

	@Override
	public void initComponent() {
		mListView=(PullToRefreshListView) getView().findViewById(R.id.cinema_faved_listview);
		mLayout=(LinearLayout) getView().findViewById(R.id.ll_no);
	}

	private void setPullToRefreshLable() {
		ILoadingLayout startLabels = mListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新中...");// 刷新时
		startLabels.setReleaseLabel("释放即可刷新");// 下拉达到一定距离时，显示的提示

		ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载更多");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("拼命加载中...");// 加载时
		endLabels.setReleaseLabel("释放即可加载更多");// 上拉达到一定距离时，显示的提示
	}

	@Override
	public void initData() {
		
		showNavBar();
		mConfig = AppConfig.getAppConfig(getContext());
		// Only the pull-down gesture is enabled, so onPullUpToRefresh is not reached through the
		// list in this mode.
		mListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		setPullToRefreshLable();
		mCinemaList = new ArrayList<>();
		mCinemaAdapter = new CinemaFavedAdapter(this,mCinemaList);

		mListView.setAdapter(mCinemaAdapter);
		
		query();
	}

	@Override
	public void setListener() {
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				String label = StringUtils.getDateTime();
				refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel(
						"最后更新:" + label);
				// Setting page 1 before query() makes the next reply replace the list instead of
				// adding to it.
				mPage=1;
				query();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
				mPage++;
				query();
			}
		});
	}
	
	Handler handler=new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Success refreshes the list; FAVED_FAIL tells the user that loading failed.
			case FAVED_SUCCESS:
				// Unlike the movie list, obj here is the whole CinemaToken, and initCinema takes
				// the list out of it.
				CinemaToken token = (CinemaToken) msg.obj;
				initCinema(token);
				break;

			case FAVED_FAIL:
				Utils.showToast("网络连接失败，请稍后重试");
				break;

			default:
				break;
			}
			return false;
		}
	});
	
	
	public void query(){
		startLoading();
		String token=mConfig.getToken();
		String token_id=mConfig.getToken_id();
		Map<String, String> params = AppInterface.getParams();
		params.put("token_id", token_id);
		params.put("token", token);
		// Only the base parameters and the token pair are sent, with no page or city value.
		mQueryRequest = SethVolleyUtils.post(AppInterface.cinemaFaved(), params, new TypeToken<BaseResponse<CinemaToken>>() {}.getType(),
				new Response.Listener<BaseResponse<CinemaToken>>() {

					@Override
					public void onResponse(BaseResponse<CinemaToken> response) {
						if (response.isSuccessed()) {
							Message msg = new Message();
							msg.obj = response.getData();
							msg.what = FAVED_SUCCESS;
							handler.sendMessage(msg);
						} else {
							if (response.getRet_code().equals("40013")
									|| response.getRet_code().equals("40010")
									|| response.getRet_code().equals("40011")) {
								// loading and the refresh indicator are still ended just below,
								// and a successful token() restarts loading through its own
								// query() call.
								token();
							} else {
								Utils.showToast(response.getRet_message());
							}

						}
						// Runs for every reply branch, including success, before the Handler has
						// updated the list.
						mListView.onRefreshComplete();
						endLoading();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						handler.sendEmptyMessage(FAVED_FAIL);
						endLoading();
						mListView.onRefreshComplete();
					}
				});
		
	}
	
	
	/**
	 * Example: on page 1, a reply with 3 cinemas leaves 3 rows and hides ll_no, while a reply with
	 * none shows ll_no and hides the list. On later pages the rows are appended to the existing
	 * ones.
	 */
	public void initCinema(CinemaToken token){
		if(mPage==1){
			mCinemaList.clear();
		}
		List<BaseCinema> list=token.getList();
		mCinemaList.addAll(list);
		if (mCinemaList != null && mCinemaList.size() != 0) {// 有收藏的影院，刷新影院列表
			mLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mCinemaAdapter.notifyDataSetChanged();
		} else {// 没有收藏的影院
			mLayout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
		
	}
	

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		super.onFragmentResult(requestCode, resultCode, data);
		// Any result code of 1000 reloads the list, and mPage is left unchanged.
		if(resultCode==1000){
			query();
		}
		
	}
	/**
	 * Uses the same token request as CareFilmFragment, but does nothing when the reply fails or is
	 * unsuccessful, since query()'s listener has already ended loading.
	 */
	public void token(){
		String stamp=CommonUtil.getStamp();
		String sign=CommonUtil.getSign();
		String version_name=DeviceUtils.getVersionName(getContext());
		String deviceId=DeviceUtils.getDeviceID(getContext());
		String passort=mConfig.getPassort();
		Map<String, String> map=new HashMap<>();
		map.put("app_key", AppInterface.APP_KEY);
		map.put("stamp", stamp);
		map.put("sign", sign);
		map.put("client_ver", version_name);
		map.put("device_imei", deviceId);
		map.put("device_os", AppInterface.DEVICE_OS);
		if (Utils.isNotNull(passort)) {
			map.put("member_passport",passort);
		}
		else {
			map.put("member_passport",AppInterface.MEMBER_PASSPORT);
		}
		SethVolleyUtils.post(AppInterface.pubInit(), map, new TypeToken<BaseResponse<RToken>>(){}.getType(), new Response.Listener<BaseResponse<RToken>>() {

			@Override
			public void onResponse(BaseResponse<RToken> response) {
				if (response.isSuccessed()) {
					mConfig.setToken(response.getData().getToken().getToken());
					mConfig.setToken_id(response.getData().getToken().getToken_id());	
					query();
					
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				
				
			}
		});
	}

	@Override
	public void onEventMainThread(EventMsg msg) {
		// Reloads without resetting mPage, so the list is cleared first only if mPage is still 1.
		if (Utils.isNotNull(msg.data.getString("cinema_checked"))) {
			query();
		}
		
	}

}
