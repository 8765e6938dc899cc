/*
 * Loads a paged list of Movie entries from the movieWishes2 endpoint for the saved city and shows
 * it, or an empty-state layout when there are none. query() posts the stored token pair, city id
 * and mPage. A successful reply is passed through the Handler, which clears the list when mPage is
 * 1 and then lets initSource append the results and switch which view is visible. Replies with
 * codes 40013, 40010 or 40011 call token(), which saves a fresh token to AppConfig and runs
 * query() again. mPage is shared by the pull listeners, the Handler and the event callback.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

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
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.my.adapter.CareingCinemaAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CareFilmFragment extends BaseQFragmentEventBus {
	private LinearLayout mLayout;
	private PullToRefreshListView mListView;
	private List<Movie> mList;
	private CareingCinemaAdapter mAdapter;
	/**
	 * Message codes sent to the Handler: success carries the movie list in obj, and failure
	 * carries nothing.
	 */
	private final int CARE_FILM_SUCCESS=0;
	private final int CARE_FILM_FAIL=1;
	private String mCityId;
	private AppConfig mConfig;
	/**
	 * Page counter starting at 1; whenever it is 1 at success time, the Handler replaces the list
	 * instead of appending to it.
	 */
	private int mPage = 1;
	private RadioGroup mRadioGroup;
	private RadioButton mWantBtn,mWantedBtn;
	
	public static BaseFragment newInstance() {
		BaseFragment fragment = new CareFilmFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	
	@Override
	public int getContentViewResource() {
		return R.layout.care_film_fragment;
	}

	@Override
	public String getNavTitle() {
		return "关注的电影";
	}

	@Override
	public void initComponent() {
		mListView=(PullToRefreshListView) getView().findViewById(R.id.lv_want);
		mLayout = (LinearLayout)getView().findViewById(R.id.ll_no);
	}

	@Override
	public void initData() {
		// mConfig must be set before query() runs, because query() reads the token and token_id
		// from it.
		mConfig=AppConfig.getAppConfig(getContext());
		initCity();
		
		// With DISABLED mode the list offers no pull gestures, so the first page comes only from
		// the query() call at the end of this method.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		setPullToRefreshLable();
		mList=new ArrayList<Movie>();
		mAdapter=new CareingCinemaAdapter(this, mList);
		mListView.setAdapter(mAdapter);
		
		// The empty-state layout stays visible until a successful reply with at least one movie
		// reaches initSource, which hides it.
		mLayout.setVisibility(View.VISIBLE);
		query();
	}
	
	
	public void initCity() {
		SharedPreferences sharePref = getActivity().getSharedPreferences("city", Context.MODE_PRIVATE);
		// A city id of "0" is sent when no city has been saved under the "city" preferences.
		mCityId = sharePref.getString("id", "0");
		String mCityName = sharePref.getString("cityName", "");
		String mCityLetter = sharePref.getString("letter", "");

	}

	@Override
	public void setListener() {
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				String label = StringUtils.getDateTime();
				refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + label);
				// Resetting to page 1 makes the next successful reply clear the old rows before
				// the new ones are added.
				mPage = 1;
				query();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
				// query() is asynchronous, so the footer indicator is closed at once here rather
				// than when the next page arrives.
				mPage++;
				query();
				refreshView.onRefreshComplete();

			}
		});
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

	/**
	 * Volley callbacks post their results here, and the list and views are updated inside this
	 * callback; returning false leaves the message open to the Handler's own handleMessage.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case CARE_FILM_SUCCESS:// 电影信息获取成功
				// For example, page 1 returning 10 movies gives 10 rows, and a later page 2
				// returning 10 more gives 20, because only page 1 clears.
				if (mPage == 1) {
					mList.clear();
				}	
				List<Movie> list=(List<Movie>) msg.obj;	
				initSource(list);
				endLoading();
				mListView.onRefreshComplete();
				break;
			
			case CARE_FILM_FAIL:// 获取信息失败
				Utils.showToast("网络连接失败，请稍后重试");
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Builds the request from AppInterface.getParams() plus token_id, token, city_id and page; for
	 * example, mPage 2 is sent as "2". The request is kept in mQueryRequest, and loading starts
	 * here and ends in each reply branch.
	 */
	public void query() {
		startLoading();
		String token=mConfig.getToken();
		String token_id=mConfig.getToken_id();
		Map<String, String> params = AppInterface.getParams();
		params.put("token_id", token_id);
		params.put("token",token);
		params.put("city_id", mCityId);
		params.put("page", mPage + "");
		mQueryRequest = SethVolleyUtils.post(AppInterface.movieWishes2(), params, new TypeToken<BaseResponse<RToken>>() {}.getType(),
				new Response.Listener<BaseResponse<RToken>>() {

					@Override
					public void onResponse(BaseResponse<RToken> response) {
						if (response.isSuccessed()) {
							Message msg = new Message();
							msg.obj = response.getData().getList();
							msg.what = CARE_FILM_SUCCESS;
							handler.sendMessage(msg);
						} else {
							// On these token codes loading is left running; token() either runs
							// query() again or ends loading itself.
							if (response.getRet_code().equals("40013")
									||response.getRet_code().equals("40010")
									||response.getRet_code().equals("40011")) {
								token();
							}else {
								Utils.showToast(response.getRet_message());
								endLoading();
								mListView.onRefreshComplete();
									}

								}
							}

						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
						// The handler only shows a toast for this code, so loading and refresh state
						// are cleared here directly.
						handler.sendEmptyMessage(CARE_FILM_FAIL);
						endLoading();
						mListView.onRefreshComplete();
					}
				});
	}

	/**
	 * Appends to whatever mList already holds, so the caller decides whether to clear it first. If
	 * the combined list is still empty, the empty layout is shown and the list view is hidden.
	 */
	public void initSource(List<Movie> list) {
		mList.addAll(list);
		for (Movie movie : mList) {
			System.out.println("movie1="+movie);
		}
		
		if (mList != null && mList.size() != 0) {// 有电影的信息，加载电影列表
			mLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
		} else {// 没有任何电影的相关信息
			mLayout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Requests a new token using the stored passport, or AppInterface.MEMBER_PASSPORT when none is
	 * stored. On success it saves the token and repeats query(). A failure or an unsuccessful
	 * response ends loading without retrying.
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
				// The new token and token_id are saved before query() runs, because query() reads
				// them from mConfig.
				if (response.isSuccessed()) {
					mConfig.setToken(response.getData().getToken().getToken());
					mConfig.setToken_id(response.getData().getToken().getToken_id());	
					query();
					
				} else {
					Utils.showToast(response.getRet_message());
					endLoading();
					mListView.onRefreshComplete();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				endLoading();
				mListView.onRefreshComplete();
				
				
			}
		});
	}


	@Override
	public void onEventMainThread(EventMsg msg) {
		// Only an event whose data gives a value for "movie_checked" that passes Utils.isNotNull
		// reloads the list, starting again from page 1.
		if(Utils.isNotNull(msg.data.getString("movie_checked"))){
			mPage = 1;
			query();
		}
	}
	
}
