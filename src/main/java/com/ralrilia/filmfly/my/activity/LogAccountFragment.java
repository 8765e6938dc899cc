/*
 * Shows the user's charge records as a paged list, with pull-down to reload and pull-up to load
 * more. queryLogs posts mPage together with the stored token. Successful pages go through
 * mHandler, which replaces the list on page 1, appends on later pages, and switches between the
 * list and an empty-state image. Pull-up raises mPage before fetching, and each failure path
 * lowers it again, so the next pull-up asks for the same page. Ret codes 40013, 40010 and 40011
 * lead to token(), which saves a new token and calls queryLogs again.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.dordaren.base.activity.BaseFragment;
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
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.my.adapter.LogAdapter;
import com.ralrilia.filmfly.my.entity.Logs;
import com.ralrilia.filmfly.my.entity.LogsToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 记录列表界面
 */
public class LogAccountFragment extends BaseQFragment {
	private PullToRefreshListView mListView;// 加载视图
	private List<Logs> mLogList;
	private LogAdapter mLogAdapter;
	/**
	 * LOGS_SUCCESS carries a page of records; LOGS_FAIL is sent on network errors and only reaches
	 * the handler's default branch.
	 */
	private final int LOGS_SUCCESS = 2;
	private final int LOGS_FAIL = 3;
	private ImageView mNoComsume;// 无记录图片
	/**
	 * One-based page number sent as the "page" parameter.
	 */
	private int mPage = 1;
	private AppConfig mConfig;

	public static BaseFragment newstance() {  
        BaseFragment baseFragment = new LogAccountFragment(); 
        Bundle args = new Bundle();  
        baseFragment.setArguments(args);  
        return baseFragment;  
	}
	
	@Override
	public void initComponent() {
		mListView = (PullToRefreshListView) getView().findViewById(R.id.lv_record);
		mNoComsume = (ImageView) getView().findViewById(R.id.iv_no);
	}
	
	/**
	 * The start proxy labels the pull-down header and the end proxy labels the pull-up footer.
	 */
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
		// BOTH enables pulling from either edge, which the two callbacks in setListener rely on.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		setPullToRefreshLable();
		mConfig = AppConfig.getAppConfig(getContext());
		mLogList = new ArrayList<Logs>();
		mLogAdapter = new LogAdapter(this, mLogList);
		mListView.setAdapter(mLogAdapter);
		// First load, with mPage still 1.
		queryLogs();
	}
	
	@Override
	public void setListener() {
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			// 下拉刷新 
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = StringUtils.getDateTime();
				refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + label);
				mPage = 1;
				queryLogs();
			}
			// 上拉加载
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
				mPage++;
				queryLogs();
			}
		});
	}
	
	@Override
	public int getContentViewResource() {
		return R.layout.account_item_fragment;
	}
	
	@Override
	public String getNavTitle() {
		return "充值明细";
	}
	
	/**
	 * Returning false lets the Handler's own handleMessage also run.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message message) {
			switch (message.what) {
			case LOGS_SUCCESS:
				// Page 1 replaces the list. For example, after three pages, a pull-down sets mPage
				// to 1 and the first page's records are the only ones left.
				if (mPage == 1) {
					mLogList.clear();
				}
				@SuppressWarnings("unchecked")
				List<Logs> logsList = (List<Logs>) message.obj;
				// An empty page leaves earlier records visible. The empty image shows only when
				// nothing at all is loaded.
				if (logsList == null || logsList.size() == 0) {
					// 已加载的记录保持显示
					if (mLogList.isEmpty()) {
						mListView.setVisibility(View.GONE);
						mNoComsume.setVisibility(View.VISIBLE);
					}
				} else {
					mListView.setVisibility(View.VISIBLE);
					mNoComsume.setVisibility(View.GONE);
					mLogList.addAll(logsList);
					mLogAdapter.notifyDataSetChanged();
				}
				endLoading();
				mListView.onRefreshComplete();
				break;
			default:
				break;
			}
			// Runs for every message, including LOGS_FAIL, so the loading indicator is always
			// dismissed.
			endLoading();
			return false;
		}
	});
	
	public void queryLogs() {
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		Map<String, String> params = AppInterface.getParams();
		params.put("token_id", token_id);
		params.put("token", token);
		params.put("page", "" + mPage);
		Type type = new TypeToken<BaseResponse<LogsToken>>() {
		}.getType();
		// The listener hands data to mHandler on success and handles failures inline; the error
		// listener rolls back the page.
		mQueryRequest = SethVolleyUtils.post(AppInterface.chargeLogs(), params, type, new Response.Listener<BaseResponse<LogsToken>>() {

					@Override
					public void onResponse(BaseResponse<LogsToken> response) {
						if (response.isSuccessed()) {
							Message msg = new Message();
							msg.obj = response.getData().getList();
							msg.what = LOGS_SUCCESS;
							mHandler.sendMessage(msg);
						} else {
							// On token expiry the loading state and refresh animation stay active
							// until token() resolves.
							if (response.getRet_code().equals("40013")
									|| response.getRet_code().equals("40010")
									|| response.getRet_code().equals("40011")) {
								token();
							} else {
								Utils.showToast(response.getRet_message());
								// Undoes the pull-up increment so a failed page is requested
								// again; page 1 is never lowered.
								if (mPage > 1) {
									mPage--;
								}
								endLoading();
								mListView.onRefreshComplete();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Only lets the handler's shared endLoading run; the list stays unchanged.
						mHandler.sendEmptyMessage(LOGS_FAIL);
						if (mPage > 1) {
							mPage--;
						}
						endLoading();
						mListView.onRefreshComplete();
					}
				});
	}

	// 重新获取token
	public void token() {
		// Requests a fresh token with the same device and passport fields as the other screens. On
		// success it saves the token and repeats queryLogs for the same mPage. On failure it rolls
		// back the page and stops the loading UI.
		String sysMethod = CommonUtil.getStamp();
		String sysCode = CommonUtil.getSign();
		String versionName = DeviceUtils.getVersionName(getContext());
		String deviceId = DeviceUtils.getDeviceID(getContext());
		String passort = mConfig.getPassort();
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("stamp", sysMethod);
		params.put("sign", sysCode);
		params.put("client_ver", versionName);
		params.put("device_imei", deviceId);
		params.put("device_os", AppInterface.DEVICE_OS);

		// Falls back to AppInterface.MEMBER_PASSPORT when no passport is stored.
		if (Utils.isNotNull(passort)) {
			params.put("member_passport", passort);
		} else {
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}
		Type type = new TypeToken<BaseResponse<RToken>>() {
		}.getType();

		SethVolleyUtils.post(AppInterface.pubInit(), params, type, new Response.Listener<BaseResponse<RToken>>() {

			@Override
			public void onResponse(BaseResponse<RToken> response) {
				if (response.isSuccessed()) {
					// 保存token
					mConfig.setToken(response.getData().getToken().getToken());
					mConfig.setToken_id(response.getData().getToken().getToken_id());
					queryLogs();
				} else {
					Utils.showToast(response.getRet_message());
					// Same rollback as a failed query, since the queued retry will not happen.
					if (mPage > 1) {
						mPage--;
					}
					endLoading();
					mListView.onRefreshComplete();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (mPage > 1) {
					mPage--;
				}
				endLoading();
				mListView.onRefreshComplete();
			}
		});
	}
}
