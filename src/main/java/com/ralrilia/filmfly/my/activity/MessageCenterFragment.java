/*
 * Shows the signed-in user's message inbox. queryInfo posts the stored token and token_id, and
 * Volley listeners pass the outcome as SUCCESS, FAIL or ERROR messages to mHandler, which updates
 * the list or the empty view and ends the loading state. When the server answers with one of three
 * token codes, token() asks for a fresh token, saves it in mConfig and calls queryInfo again.
 * mMessageList is the one list shared by the adapter and the handler. initData uses the views
 * looked up in initComponent, so those must be set first.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.ILoadingLayout;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshScrollView;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.my.adapter.MessageAdapter;
import com.ralrilia.filmfly.my.entity.Message;
import com.ralrilia.filmfly.my.entity.MessageToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageCenterFragment extends BaseQFragment {
	
	private PullToRefreshScrollView mScrollView;
	private MyListView mListView;
	private MessageAdapter mAdapter;
	private LinearLayout mLlNo;
	/**
	 * The what codes of messages sent to mHandler. Each of them ends the loading state that
	 * queryInfo started.
	 */
	private final int MESSAGE_SUCCESS = 0;
	private final int MESSAGE_FAIL = 1;
	private final int MESSAGE_ERROR = 2;
	/**
	 * The same list object given to the adapter; the handler refills it in place, so the adapter
	 * keeps seeing current data.
	 */
	private List<Message> mMessageList;	
	private AppConfig mConfig;
	
	public static BaseFragment newInstance(){
		BaseFragment fragment = new MessageCenterFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void initComponent() {
		mScrollView = (PullToRefreshScrollView) getView().findViewById(R.id.pull_refresh_scrollview);
		mListView = (MyListView) getView().findViewById(R.id.lv_message);
		mLlNo = (LinearLayout) getView().findViewById(R.id.ll_no);
	}

	@Override
	public void initData() {
		showNavBar();
		mConfig = AppConfig.getAppConfig(getContext());
		// Pull gestures are off, so the list is loaded only by the queryInfo call at the end of
		// initData and by token retries.
		mScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
		setPullToRefreshLable();
		mMessageList = new ArrayList<Message>();	
		
		mAdapter = new MessageAdapter(MessageCenterFragment.this, mMessageList);
		mListView.setAdapter(mAdapter);
		queryInfo();		
	}	
	
    /**
     * Reads the token fresh from mConfig on each call, so a retry after token() sends the newly
     * saved values.
     */
    public void queryInfo(){  
    	startLoading();
    	String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		Map<String, String> req = AppInterface.getParams();
		req.put("token", token);
		req.put("token_id", token_id);
		Type type = new TypeToken<BaseResponse<MessageToken>>(){}.getType();
		Response.Listener<BaseResponse<MessageToken>> successListener = new Response.Listener<BaseResponse<MessageToken>>() {

			@Override
			public void onResponse(BaseResponse<MessageToken> response) {
				if (response.isSuccessed()) {
					android.os.Message msg = new android.os.Message();
					msg.obj = response.getData();
					msg.what = MESSAGE_SUCCESS;
					mHandler.sendMessage(msg);
				} else if (response.getRet_code().equals("40013")
						|| response.getRet_code().equals("40010")
						|| response.getRet_code().equals("40011")) {
					// token expired or invalid: refresh it, then retry
					token();
				} else {
					// Any other failure sends the server's ret_message, which the handler shows as
					// a toast.
					android.os.Message msg = new android.os.Message();
					msg.obj = response.getRet_message();
					msg.what = MESSAGE_FAIL;
					mHandler.sendMessage(msg);
				}
			}

		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A network or parse failure only ends loading and shows nothing to the user.
				mHandler.sendEmptyMessage(MESSAGE_ERROR);
			}
		};
		// Keeps the request in mQueryRequest; the refresh request in token() is not kept.
		mQueryRequest = SethVolleyUtils.post(AppInterface.msgInbox(), req,type, successListener, errorListener);
	}
    
    /**
     * Built when the fragment is constructed, so it runs callbacks on that thread's Looper. It
     * returns false, so Handler's own handleMessage also runs after this callback.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MESSAGE_SUCCESS:
				// Clears the list before adding, so each success replaces the old contents instead
				// of appending to them.
				mMessageList.clear();
				MessageToken m = (MessageToken) msg.obj;
				List<Message> msgList = new ArrayList<Message>(m.getList()) ;
				mMessageList.addAll(msgList);
				// For example, an empty server list hides the scroll view and shows ll_no; a list
				// of 3 shows the scroll view and refreshes the adapter.
				if (mMessageList.size() > 0) {
					mScrollView.setVisibility(View.VISIBLE);
					mLlNo.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
				} else {
					mScrollView.setVisibility(View.GONE);
					mLlNo.setVisibility(View.VISIBLE);
				}	
				endLoading();
				break;
			case MESSAGE_FAIL:
				Utils.showToast((String) msg.obj);
				endLoading();
				break;

			case MESSAGE_ERROR:
				endLoading();
				break;
			}
			return false;
		}
	});    
    
    /**
     * Sets the texts for the pull-down (start) and pull-up (end) loading layouts.
     * getLoadingLayoutProxy(true, false) picks the start one and (false, true) picks the end one.
     */
    private void setPullToRefreshLable() {

		ILoadingLayout startLabels = mScrollView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新中..."); // 刷新时
		startLabels.setReleaseLabel("释放即可刷新");// 下来达到一定距离时，显示的提示
		
		ILoadingLayout endLabels = mScrollView
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载更多");
		endLabels.setRefreshingLabel("拼命加载中...");// 刷新时
		endLabels.setReleaseLabel("释放即可加载更多");

	}
    
    /**
     * Requests a new token from the pubInit endpoint, using a stamp, a sign and device details. If
     * the stored passport fails Utils.isNotNull, AppInterface.MEMBER_PASSPORT is sent instead.
     */
    public void token(){
		String stamp = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String version = DeviceUtils.getVersionName(getContext());
		String deviceID = DeviceUtils.getDeviceID(getContext());
		String member_passport = mConfig.getPassort();
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_key", AppInterface.APP_KEY);//KEY
		params.put("stamp", stamp);//时间戳
		params.put("sign", sign);//签名
		params.put("client_ver", version);//版本号
		params.put("device_imei", deviceID);//设备识别号
		params.put("device_os", AppInterface.DEVICE_OS);//设备系统
		if (Utils.isNotNull(member_passport)) {			
			params.put("member_passport", member_passport);//通行值
		} else {
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);

		}		
		Type type = new TypeToken<BaseResponse<RToken>>(){}.getType();
		Response.Listener<BaseResponse<RToken>> successListener = new Response.Listener<BaseResponse<RToken>>() {

			@Override
			public void onResponse(BaseResponse<RToken> response) {
				if (response.isSuccessed()) {
					// The token and token_id are saved before queryInfo runs, because queryInfo
					// reads them from mConfig.
					mConfig.setToken(response.getData().getToken().getToken());
					mConfig.setToken_id(response.getData().getToken()
							.getToken_id());
					queryInfo();
				} else {
					// A failed refresh is reported through the same FAIL path, so the server
					// message is shown and loading ends.
					android.os.Message msg = new android.os.Message();
					msg.obj = response.getRet_message();
					msg.what = MESSAGE_FAIL;
					mHandler.sendMessage(msg);
				}
			}

		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mHandler.sendEmptyMessage(MESSAGE_ERROR);
			}
		};
		SethVolleyUtils.post(AppInterface.pubInit(), params,type, successListener, errorListener);
    }

	@Override
	public int getContentViewResource() {
		return R.layout.my_message_fragment;
	}

	@Override
	public String getNavTitle() {
		return "全部消息";
	}

	@Override
	public void setListener() {
		
	}
}
