/*
 * Shows a paged, pull-to-refresh list of article groups for one city. The city id is read from the
 * "city" SharedPreferences at start, only when a city name is stored, and is replaced whenever an
 * event carrying a "city" entry arrives. Pulling down reloads page 1, pulling up asks for the next
 * page, and query either replaces or appends the returned groups in mGroupArticleList, the same
 * list the adapter displays. When the server refuses the token, token() renews it and reruns query
 * with the current city and page.
 */
package com.ralrilia.filmfly.search.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import cn.com.dordaren.base.activity.BaseFragment;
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
import com.ralrilia.filmfly.base.activity.BaseQFragmentEventBus;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.NetworkUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.main.entity.City;
import com.ralrilia.filmfly.search.adapter.SearchAdapter;
import com.ralrilia.filmfly.search.entity.GroupArticle;
import com.ralrilia.filmfly.search.entity.TokenArtcle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 发现页面
 */
public class SearchFragment extends BaseQFragmentEventBus
{

	private SearchAdapter mSearchAdapter;
	/**
	 * Handed to SearchAdapter in initData and never reassigned, so it must be changed in place and
	 * followed by notifyDataSetChanged for the list to update.
	 */
	private List<GroupArticle> mGroupArticleList;
	private String mCityId;
	/**
	 * One-based page number sent with each query; for example, a fresh load followed by two
	 * pull-ups requests pages 1, 2 and 3.
	 */
	private int mPage = 1;
	private PullToRefreshListView mSearchListView;
	private AppConfig mConfig;

	public static BaseFragment newInstance()
	{
		BaseFragment frag = new SearchFragment();
		Bundle bundle = new Bundle();
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public void onEventMainThread(EventMsg msg)
	{

		// Events without a "city" entry are ignored.
		City city = (City) msg.data.get("city");
		if (city != null)
		{
			// The list and adapter are created only in initData, so an event arriving earlier
			// skips the clear but still starts a query.
			if(mGroupArticleList != null)
			{
				mGroupArticleList.clear();
				mSearchAdapter.notifyDataSetChanged();
			}
			mCityId = city.getId();
			mPage = 1;
			query(mCityId);
		}
	}

	/**
	 * 清除缓存
	 */
	public void clearCache(){
		// The cache is cleared only when a network is available, so an offline start keeps the
		// cached group list.
		if(NetworkUtils.isNetworkAvailable(getContext())){
			SethVolleyUtils.clearCache(AppInterface.articleGroups());
		}
	}

	@Override
	public void initComponent()
	{
		mSearchListView = (PullToRefreshListView) getView().findViewById(R.id.search_listview);

	}

	private void setPullToRefreshLable()
	{
		// (true, false) selects the pull-down header labels; (false, true) below selects the
		// pull-up footer labels.
		ILoadingLayout startLabels = mSearchListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新中...");// 刷新时
		startLabels.setReleaseLabel("释放即可刷新");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = mSearchListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载更多");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("拼命加载中...");// 刷新时
		endLabels.setReleaseLabel("释放即可加载更多");// 上拉达到一定距离时，显示的提示
	}

	@Override
	public void initData()
	{
		mConfig = AppConfig.getAppConfig(getContext());
		// BOTH enables the pull-down and pull-up gestures that setListener handles.
		mSearchListView.setMode(PullToRefreshBase.Mode.BOTH);
		setPullToRefreshLable();

		mGroupArticleList = new ArrayList<GroupArticle>();
		mSearchAdapter = new SearchAdapter(SearchFragment.this, mGroupArticleList);
		mSearchListView.setAdapter(mSearchAdapter);
		SharedPreferences preferences = getActivity().getSharedPreferences("city", Context.MODE_PRIVATE); //私有数据
		// The "0" default is never queried, because the load below runs only when a city name is
		// stored.
		String cityId = preferences.getString("id", "0");
		String name = preferences.getString("cityName", "");
		preferences.getString("letter", "");

		if (!TextUtils.isEmpty(name))
		{
			mCityId = cityId;
			// Drops the cached group reply before the first query of this screen, so it is fetched
			// from the server.
			clearCache();
			mPage = 1;
			query(mCityId);
		}
	}

	/**
	 * 初始下拉刷新数据
	 */
	@Override
	public void setListener()
	{
		mSearchListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)//下拉刷新
			{
				// 下拉刷新操作
				String label = StringUtils.getDateTime();
				// 显示最后更新的时间
				refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + label);
				// Resets to page 1 so the reply replaces the list instead of appending to it.
				mPage = 1;
				query(mCityId);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) //上拉加载
			{
				// 上拉加载更多操作
				refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
				// Advanced before the request, so for example page 2 becomes 3 and query sends
				// "3".
				mPage++;
				query(mCityId);
			}
		});
	}

	/**
	 * 查询列表
	 */
	private void query(String cityId)
	{
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();

		Map<String, String> params = AppInterface.getParams();
		params.put("token_id", token_id);
		params.put("token", token);
		params.put("city_id", cityId);
		params.put("page", mPage + "");
		mQueryRequest = SethVolleyUtils.post(AppInterface.articleGroups(), params, new TypeToken<BaseResponse<TokenArtcle>>()
				{
				}.getType(), new Response.Listener<BaseResponse<TokenArtcle>>()
				{
					@Override
					public void onResponse(BaseResponse<TokenArtcle> response)
					{
						if (response.isSuccessed())
						{
							// Page 1 clears the old items first; for any later page the new groups
							// are appended, so after pages 1 and 2 the list holds both replies in
							// order.
							if(mPage == 1){
								mGroupArticleList.clear();
							}
							// getData().getGroups() must be non-null here, since its result is
							// copied into a new list before appending.
							List<GroupArticle> grounps = new ArrayList<GroupArticle>(response.getData().getGroups());
							mGroupArticleList.addAll(grounps);
							mSearchAdapter.notifyDataSetChanged();
							endLoading();
							mSearchListView.onRefreshComplete();

						} else
						{
							// For these three codes the refresh and loading state stay open, and
							// token() or its rerun of query closes them.
							if(response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")){
								token();
							}else{
								Utils.showToast(response.getRet_message());
								mSearchListView.onRefreshComplete();
								endLoading();
							}
						}

					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						endLoading();
						mSearchListView.onRefreshComplete();
					}
				},false);
	}

	/**
	 * 获取Token
	 */
	public void token(){
		String stamp = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String client_ver = DeviceUtils.getVersionName(getContext());
		String device_imei = DeviceUtils.getDeviceID(getContext());
		String member_passport = mConfig.getPassort();
		Map<String,String> params = new HashMap<String, String>();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("stamp", stamp);
		params.put("sign",sign);
		params.put("client_ver", client_ver);
		params.put("device_imei", device_imei);
		params.put("device_os", AppInterface.DEVICE_OS);
		if(Utils.isNotNull(member_passport)){
			params.put("member_passport", member_passport);
		}else{
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}
		SethVolleyUtils.post(AppInterface.pubInit(),params, new TypeToken<BaseResponse<RToken>>() {}.getType(),
				new Response.Listener<BaseResponse<RToken>>()
				{
					@Override
					public void onResponse(BaseResponse<RToken> response)
					{
						if(response.isSuccessed()){
							mConfig.setToken(response.getData().getToken().getToken());
							mConfig.setToken_id(response.getData().getToken().getToken_id());
							// Reruns with the unchanged mCityId and mPage, so a pull-up that hit a
							// refused token asks for the same page again.
							query(mCityId);
						}else{
							// A failed renewal ends the list's loading.
							mSearchListView.onRefreshComplete();
							endLoading();
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error) {
						mSearchListView.onRefreshComplete();
						endLoading();
					}
				});
	}
	@Override
	public String getNavTitle()
	{
		// Title shown in the navigation bar for this tab.
		return "发现";
	}

	@Override
	public int getContentViewResource()
	{
		return R.layout.main_search_fragment;
	}
}
