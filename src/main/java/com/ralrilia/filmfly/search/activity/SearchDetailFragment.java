/*
 * Shows one article inside a WebView, either by fetching its details from the server by id or by
 * opening a given URL directly. initData reads the "id" and "url" arguments set by newInstance and
 * needs the views that initComponent looks up, so initComponent must run first. When an id is
 * present, query posts it with the stored token; a successful reply goes through mHandler, which
 * stores it in arctcle for the share button and loads its URL. On one of three listed return
 * codes, token() fetches a new token, saves it in AppConfig and reruns query with the same id.
 */
package com.ralrilia.filmfly.search.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.dialog.ShareDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.search.entity.TokenArtcle;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class SearchDetailFragment extends BaseQFragment {

	private WebView mWebView;
	private ImageView mImage;//图像
	private TextView mTitle;
	private TextView mTitleSub;
	private TextView mViews;
	private ImageView mFinish;
	private ImageView mFx;
	private AppConfig mConfig;
	private String id;
	/**
	 * Set only by mHandler after a successful query; it stays null until then, so a tap on the
	 * share button before that does nothing.
	 */
	TokenArtcle arctcle;


	private final int DETAIL_SUCCESS = 0;
	private final int DETAIL_DEAIL = 1;

	private FinalBitmap fb;
	private BitmapDisplayConfig config;

	/**
	 * Either argument may be null: "id" leads initData to query the article, "url" leads it to
	 * load that page directly.
	 */
	public static BaseFragment newInstance(String id,String url) {
		BaseFragment frag = new SearchDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putString("url", url);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public void initComponent() {
		mWebView = (WebView) getView().findViewById(R.id.search_webview);
		mFinish = (ImageView) getView().findViewById(R.id.finish);
		mFx  = (ImageView) getView().findViewById(R.id.fx);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setNeedInitialFocus(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		mWebView.getSettings().setSupportMultipleWindows(true); //允许打开视窗
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON); //支持插件
		// Appends " filmfly/android/" and the app version to the WebView's default user agent, so
		// page requests carry the app name and version.
		String ua = mWebView.getSettings().getUserAgentString();
		String ver = Utils.getAppVersionName();
		mWebView.getSettings().setUserAgentString(ua+  " filmfly/android/"+ver);
		mWebView.getSettings().setAllowFileAccess(true);

	}

	public void initImg() {
	}

	@Override
	public void initData() {
		initImg();
		mConfig = AppConfig.getAppConfig(getContext());
		id = getArguments().getString("id");
		String url = getArguments().getString("url");
		// The share button is shown only when an id is given, because only the query path can fill
		// arctcle with the share fields.
		if(Utils.isNotNull(id)){
			mFx.setVisibility(View.VISIBLE);
			query(id);
		}else{
			mFx.setVisibility(View.GONE);
		}
		// If both arguments are set, the url loads at once and the article URL from the query
		// later replaces it in the same WebView.
		if(Utils.isNotNull(url)){
			dataView(url);
		}
	}

	@Override
	public void setListener() {
		mFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishFragment();
			}
		});

		mFx.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(arctcle != null){

					ShareDialog shareDialog = new ShareDialog(getContext(), arctcle.getShare_title(), arctcle.getShare_intro(), arctcle.getShare_pic(), arctcle.getShare_url());
					shareDialog.show();
				}


			}
		});
	}

	@Override
	public String getNavTitle() {
		return "";
	}

	@Override
	public int getContentViewResource() {
		return R.layout.artcicle_detail;
	}

	/**
	 * 接收文章详情并显示
	 */
		Handler mHandler = new Handler(new Handler.Callback() {


		// Only DETAIL_SUCCESS is acted on; returning false lets the Handler's own handleMessage
		// see the message as well.
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == DETAIL_SUCCESS) {
				arctcle = (TokenArtcle) msg.obj;
				dataView(arctcle);
			}
			return false;
		}
	});

	/**
	 * 查询文章详情
	 */
	private void query(String id) {
		// Every path through the listeners below calls endLoading once to close this.
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		Map<String, String> params = AppInterface.getParams();
		params.put("token_id", token_id);
		params.put("token", token);
		params.put("article_id", id);
		mQueryRequest = SethVolleyUtils
				.post(AppInterface.articleGet(),
						params,
						new TypeToken<BaseResponse<TokenArtcle>>() {
						}.getType(),
						new Response.Listener<BaseResponse<TokenArtcle>>() {
							@Override
							public void onResponse(BaseResponse<TokenArtcle> response) {
								if (response.isSuccessed()) {
									Message message = new Message();
									message.obj = response.getData();
									message.what = DETAIL_SUCCESS;
									mHandler.sendMessage(message);
								} else {
									// These three codes mean the token was refused, so a new one
									// is fetched and token() reruns query; any other failure only
									// shows the server's message.
									if(response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")){
										token();
									}else{
										Utils.showToast(response.getRet_message());
									}

								}
								// Runs even when token() has just been started; the rerun query
								// opens its own loading state again.
								endLoading();
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								endLoading();
							}
						});
	}

	/**
	 * 详情
	 */
	public void dataView(final TokenArtcle artcle){
		// This client only keeps links inside the WebView and has no page hooks, so the loading
		// indicator here is driven by query rather than by page loads.
		mWebView.loadUrl(artcle.getUrl());
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL in the same view and returning true keeps navigation inside the
				// WebView instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});
	}

	/**
	 * 详情
	 */
	public void dataView(String url){
		mWebView.loadUrl(url);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				endLoading();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				startLoading();
			}
		});
	}

	/**
	 * Builds the init request from the stamp, sign, app version, device id and OS; on success it
	 * saves both token parts and retries query(id), while a failed reply or network error is
	 * dropped silently.
	 */
	public void token() {
		String stamp = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String client_ver = DeviceUtils.getVersionName(getContext());
		String device_imei = DeviceUtils.getDeviceID(getContext());
		String member_passport = mConfig.getPassort();
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("stamp", stamp);
		params.put("sign", sign);
		params.put("client_ver", client_ver);
		params.put("device_imei", device_imei);
		params.put("device_os", AppInterface.DEVICE_OS);
		// Without a stored passport, the default passport from AppInterface is sent instead.
		if (Utils.isNotNull(member_passport)) {
			params.put("member_passport", member_passport);
		} else {
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}
		SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>() {
				}.getType(),
				new Response.Listener<BaseResponse<RToken>>() {
					@Override
					public void onResponse(BaseResponse<RToken> response) {
						if(response.isSuccessed()){
							mConfig.setToken(response.getData().getToken().getToken());
							mConfig.setToken_id(response.getData().getToken().getToken_id());
							query(id);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}
}
