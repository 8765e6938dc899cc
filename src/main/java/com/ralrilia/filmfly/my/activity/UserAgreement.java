/*
 * Shows an agreement or notice page in a WebView, with the page picked by the integer "type"
 * argument. initData sets up the WebView and calls query(), which posts the stored token to fetch
 * a set of page links. On success the links reach mHandler, which picks one Contract by mType and
 * passes it to dataView to load its URL and name. On a token error code, query() calls token() for
 * a fresh token, and token() calls query() again.
 */
package com.ralrilia.filmfly.my.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.my.entity.Contract;
import com.ralrilia.filmfly.my.entity.MessageToken;

import java.util.HashMap;
import java.util.Map;

/**
 * The "type" argument selects the page: 1, 2, 3 and 4 each map to their own MessageToken getter,
 * and any other value falls back to getContract().
 */
public class UserAgreement extends BaseQFragment {
	private WebView mWebView;
	private LinearLayout mBack;
	private int mType;
	private TextView mTitle;
	/**
	 * Only AGREEMENT_SUCCESS is ever sent to mHandler, so the other two codes reach the switch's
	 * default branch if used.
	 */
	private final int AGREEMENT_SUCCESS = 0,AGREEMENT_FAIL = 1,AGREEMENT_ERROR = 2;
	private AppConfig mConfig;
	/**
	 * Use this factory rather than the constructor, because initData reads "type" from the
	 * arguments and would fail if no Bundle were set.
	 */
	public static BaseFragment newInstance(int type){
		BaseFragment fragment = new UserAgreement();
		Bundle bd = new Bundle();
		bd.putInt("type", type);
		fragment.setArguments(bd);
		return  fragment;
	}
	
	@Override
	public void initComponent() {
		mWebView = (WebView)getView().findViewById(R.id.search_webview);
		mBack = (LinearLayout)getView().findViewById(R.id.btn_back);
		mTitle=(TextView)getView().findViewById(R.id.title);
	}

	@Override
	public void initData() {
		mConfig = AppConfig.getAppConfig(getContext());
		// getArguments() must not be null here, which newInstance guarantees.
		mType = getArguments().getInt("type");
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setNeedInitialFocus(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.getSettings().setSupportMultipleWindows(true);
        // The app version name is appended to the WebView's own user agent, giving "<default
        // agent> filmfly/android/<version name>", so loaded pages can detect this client.
        String agent = mWebView.getSettings().getUserAgentString(); 
        mWebView.getSettings().setUserAgentString(agent+" filmfly/android/"+Utils.getAppVersionName());
		query();
	}
	
	public void query(){
		// The loading indicator started here is stopped by mHandler on success or by the failure
		// branch. When token() is called, it stays up until the repeated query() ends it.
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		Map<String, String> paramMap = AppInterface.getParams();
		paramMap.put("token_id", token_id);
		paramMap.put("token", token);
		// Fetches the page URLs with the stored token. Ret codes 40013, 40010 and 40011 call
		// token(), which runs query() again once a new token arrives. Any other failure ends
		// loading and shows the server message.
		mQueryRequest = SethVolleyUtils.post(AppInterface.pubUrls(), paramMap,
				new TypeToken<BaseResponse<MessageToken>>() {}.getType(),
				new Response.Listener<BaseResponse<MessageToken>>() {
					@Override
					public void onResponse(BaseResponse<MessageToken> response) {
						if(response.isSuccessed()){//url获取成功
							Message msg = new Message();
							msg.obj = response.getData();
							msg.what = AGREEMENT_SUCCESS;
							mHandler.sendMessage(msg);
						}else if(response.getRet_code().equals("40013")||response.getRet_code().equals("40010")||response.getRet_code().equals("40011")){
							token();
						}else{
							endLoading();
							Utils.showToast(response.getRet_message());
						}
					}
				}, errorListener);
	}

	@Override
	public void setListener() {
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishFragment();
			}
		});
	}

	/**
	 * The Handler is bound to the looper of the thread that builds the fragment, so dataView runs
	 * there even though the message is posted from a network callback.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case AGREEMENT_SUCCESS:
				endLoading();
				MessageToken token = (MessageToken)msg.obj;
				Contract mBean = null;
				// Example: type 2 loads getQuanCard(), while type 0 or 5 both fall to
				// getContract().
				if(mType==3){
					mBean = token.getCouponNotice();
				}else if(mType==2){
				 mBean=token.getQuanCard();
				}else if(mType==1){
					mBean=token.getRulesCard();
				}else if(mType==4){
					mBean=token.getRulesCardMergeAndroid();
				}else{
					mBean = token.getContract();
				}
				dataView(mBean);
				break;
			default:
				break;
			}
			// Returning false lets Handler fall through to its own handleMessage, which does
			// nothing by default.
			return false;
		}
	});
	/**
	 * 处理文本内容
	 * @param mBean
	 */
	public void dataView(Contract mBean){
		// A null Contract leaves the title and WebView untouched, and the loading indicator was
		// already ended by the caller.
		if(mBean!=null){
			mTitle.setText(mBean.getName());
			mWebView.loadUrl(mBean.getUrl());
			mWebView.setWebViewClient(new WebViewClient() {
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);					
					// Each page start and finish toggles the loading indicator, so following a
					// link inside the page shows it again.
					endLoading();
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					startLoading();
				}
			});
		}
	}
	/**
	 * 拿取token
	 */
	public void token(){
		// Requests a new token. It sends the stored passport when one is present, otherwise
		// AppInterface.MEMBER_PASSPORT. Only a successful response stores token and token_id and
		// repeats query(). Failed responses end here; network errors go to errorListener.
		String stamp = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String client_ver = DeviceUtils.getVersionName(getContext());
		String device_imei = DeviceUtils.getDeviceID(getContext());
		String member_passport = mConfig.getPassort();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("app_key", AppInterface.APP_KEY);
		paramMap.put("stamp", stamp);
		paramMap.put("sign", sign);
		paramMap.put("client_ver", client_ver);//版本号
		paramMap.put("device_imei", device_imei);//设备实体
		paramMap.put("device_os", AppInterface.DEVICE_OS);
		// A missing or empty stored passport falls back to the shared constant, so a token can
		// still be requested before sign-in.
		if(Utils.isNotNull(member_passport)){
			paramMap.put("member_passport", member_passport);
		}else{
			paramMap.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}
		SethVolleyUtils.post(AppInterface.pubInit(),paramMap,new TypeToken<BaseResponse<RToken>>(){}.getType(),new Response.Listener<BaseResponse<RToken>>() {
			@Override
			public void onResponse(BaseResponse<RToken> response) {
				if(response.isSuccessed()){
					// The new token and token_id are saved before query() runs again, because
					// query() reads both from mConfig.
					mConfig.setToken(response.getData().getToken().getToken());
					mConfig.setToken_id(response.getData().getToken().getToken_id());
					query();
				}
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				errorListener.onErrorResponse(error);
			}
		});

	}

	@Override
	public String getNavTitle() {
		return "" ;
	}

	@Override
	public int getContentViewResource() {
		return R.layout.user_agreement_detail;
	}
}
