/*
 * Shows a web page inside a WebView, either from a URL passed in the arguments or from an article
 * fetched by id from the server. initData picks the source: an id triggers query, whose result
 * reaches dataView on the main thread through mHandler, while a URL goes straight to dataView.
 * Every load, including links clicked inside the page, goes through loadPage. Back handling from
 * the title bar, the close button, the key listener and the host activity's callback first walks
 * WebView history, then either opens MainFragment or pops this fragment depending on the back
 * argument.
 */
package com.ralrilia.filmfly.search.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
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
import com.ralrilia.filmfly.main.MainActivity;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.search.entity.TokenArtcle;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

/**
 * 详情页
 */
public class SearchWebDetailFragment extends BaseQFragment implements
		SearchWebFragmentBackListener {
	private TextView mCloseTv;

	/**
	 * backValue is carried in the arguments, so each instance keeps its own.
	 * "mainActivity" makes leaving open MainFragment instead of popping this fragment.
	 */
	public static BaseFragment newInstance(String value, String url,String back) {
		SearchWebDetailFragment fragment = new SearchWebDetailFragment();
		Bundle args = new Bundle();
		args.putString("id", value);
		args.putString("url", url);
		args.putString("back", back);
		fragment.setArguments(args);
		return fragment;
	}

	private LinearLayout mFinish;
	private String backValue;
	private WebView mWebView;
	private BitmapDisplayConfig config;
	private FinalBitmap fb;
	private TextView mTitle;
	private TextView mTitleSub;
	private TextView mViews;
	private ImageView mImage;
	TokenArtcle arctcle;
	private String id;
	private AppConfig mConfig;
	private final int DETAIL_SUCCESS = 0;
	private final int DETAIL_DEAIL = 1;
	/**
	 * Receives the article posted by the network listener, and only DETAIL_SUCCESS is acted on.
	 * Returning false passes the message on to the Handler's own handleMessage.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case DETAIL_SUCCESS:
				arctcle = (TokenArtcle) msg.obj;
				dataView(arctcle);
				break;
			default:
				break;
			}
			return false;
		}
	});

	@Override
	public String getNavTitle() {
		return "";
	}

	@Override
	public int getContentViewResource() {
		return R.layout.artcicle_web_drtail;
	}

	@Override
	public void initComponent() {
		mWebView = (WebView) getView().findViewById(R.id.search_webview);
		mFinish = (LinearLayout) getView().findViewById(R.id.finish);
		mCloseTv = (TextView) getView().findViewById(R.id.close_wv_tv);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setNeedInitialFocus(false);
		// 启用webview中的js
		mWebView.getSettings().setJavaScriptEnabled(true);
		// 设置编码格式
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");

		mWebView.getSettings().setSupportMultipleWindows(true);
		// 启用webview对插件的支持
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Appends " filmfly/android/" followed by Utils.getAppVersionName() to the stock agent
		// string so pages can recognise the app.
		String ua = mWebView.getSettings().getUserAgentString();
		mWebView.getSettings().setUserAgentString(ua + " filmfly/android/"+Utils.getAppVersionName());
		// 启用webview中的文件操作功能
		mWebView.getSettings().setAllowFileAccess(true);
		// File access stays on, but file URLs may not read other files or cross-origin content.
		mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
	}

	@Override
	public void initData() {
		initImg();
		mConfig = AppConfig.getAppConfig(getContext());
		id = getArguments().getString("id");
		backValue = getArguments().getString("back");
		String uri = getArguments().getString("url");
		// Both branches can run. If an id and a URL are both set, the URL loads now and the
		// fetched article's URL replaces it later.
		if (Utils.isNotNull(id)) {
			query(id);
		}
		if (Utils.isNotNull(uri)) {
			dataView(uri);
		}
	}

	private void query(String id) {
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		Map<String, String> params = AppInterface.getParams();
		params.put("token_id", token_id);
		params.put("token", token);
		params.put("article_id", id);
		Type type = new TypeToken<BaseResponse<TokenArtcle>>() {
		}.getType();
		mQueryRequest = SethVolleyUtils.post(AppInterface.articleGet(), params,
				type, new Response.Listener<BaseResponse<TokenArtcle>>() {
					@Override
					public void onResponse(BaseResponse<TokenArtcle> response) {
						if (response.isSuccessed()) {
							Message msg = new Message();
							msg.obj = response.getData();
							msg.what = DETAIL_SUCCESS;
							mHandler.sendMessage(msg);
						} else {
							// Codes 40013, 40010 and 40011 make token() fetch a fresh token and
							// call query again; any other failure shows the server message.
							// endLoading still runs here, and the retried query starts loading
							// again.
							if (response.getRet_code().equals("40013")
									|| response.getRet_code().equals("40010")
									|| response.getRet_code().equals("40011")) {
								token();
							}else{
								Utils.showToast(response.getRet_message());
							}
						}
						endLoading();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network failures only hide the loading indicator; nothing is shown to
						// the user.
						endLoading();
					}
				});
	}

	public void initImg() {

	}

	/**
	 * This variant routes in-page links through loadPage but adds no loading or close-button
	 * callbacks and no back-key listener.
	 */
	public void dataView(TokenArtcle artcle) {
		loadPage(mWebView, artcle.getUrl());
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadPage(view, url);
				// Returning true tells the WebView that this client handled the navigation itself.
				return true;
			}
		});
	}

	private static void loadPage(WebView view, String url) {
		String scheme = url == null ? null : Uri.parse(url.trim()).getScheme();
		if ("file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme)) {
			return;
		}
		view.loadUrl(url);
	}

	public void dataView(String url) {
		loadPage(mWebView, url);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadPage(view, url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The close button appears only when there is history to go back through, for
				// example after following one link from the first page.
				if(mWebView.canGoBack()){
					mCloseTv.setVisibility(View.VISIBLE);
				}else{
					mCloseTv.setVisibility(View.GONE);
				}
				endLoading();
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Each page start shows the loading indicator, which onPageFinished hides.
				startLoading();
			}
		});
		mWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Consumes the back key only when the WebView has history; otherwise it returns
				// false so the key reaches the rest of the app.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_BACK)
						&& mWebView.canGoBack()) { // 表示按返回键
					// 时的操作
					mWebView.goBack(); // 后退
					return true; // 已处理
				}
				return false;
			}
		});

	}

	@Override
	public void setListener() {
		mFinish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Steps back through page history first. When none is left, "mainActivity"
				// replaces this fragment with MainFragment, any other value Utils.isNotNull
				// accepts does nothing, and otherwise the fragment is popped.
				if (mWebView.canGoBack()) {
					mWebView.goBack(); // 后退
				}else if(Utils.isNotNull(backValue)){
					if (backValue.equals("mainActivity")) {
						startFragment(MainFragment.newInstance());
						finish(SearchWebDetailFragment.class,
								SearchWebDetailFragment.class, false);
					}
				} else {
					finishFragment();
				}
			}
		});

		mCloseTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike the back button, close ignores page history and leaves the page at once
				// by the same back rules.
				if(Utils.isNotNull(backValue)){
					if (backValue.equals("mainActivity")) {
						startFragment(MainFragment.newInstance());
						finish(SearchWebDetailFragment.class,
								SearchWebDetailFragment.class, false);
					}
				}else{
					finishFragment();
				}
			}
		});
	}

	/**
	 * Requests a new token and token id with signed device parameters, falling back to the default
	 * passport when none is stored. On success it saves both in AppConfig and repeats query with
	 * the same article id. Failures and unsuccessful responses are not acted on.
	 */
	public void token() {
		String stmap = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String version = DeviceUtils.getVersionName(getContext());
		String device_imei = DeviceUtils.getDeviceID(getContext());
		String mPassPort = mConfig.getPassort();
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("stamp", stmap);
		params.put("sign", sign);
		params.put("client_ver", version);
		params.put("device_imei", device_imei);
		params.put("device_os", AppInterface.DEVICE_OS);
		if (Utils.isNotNull(mPassPort)) {
			params.put("member_passport", mPassPort);
		} else {
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}

		Type type = new TypeToken<BaseResponse<RToken>>() {
		}.getType();
		SethVolleyUtils.post(AppInterface.pubInit(), params, type,
				new Response.Listener<BaseResponse<RToken>>() {
					@Override
					public void onResponse(BaseResponse<RToken> response) {
						if (response.isSuccessed()) {
							mConfig.setToken(response.getData().getToken()
									.getToken());
							mConfig.setToken_id(response.getData().getToken()
									.getToken_id());
							query(id);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						
					}
				});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only a MainActivity host gets this fragment as its back listener with interception
		// turned on; onDetach clears both again.
		if (activity instanceof MainActivity) {
			((MainActivity) activity).setBackListener(this);
			((MainActivity) activity).setInterception(true);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).setBackListener(null);
			((MainActivity) getActivity()).setInterception(false);
		}
	}

	@Override
	public void onbackForward() {
		if (mWebView.canGoBack()) {
			mWebView.goBack(); // 后退
		}else if(Utils.isNotNull(backValue)){
			if (backValue.equals("mainActivity")) {
				startFragment(MainFragment.newInstance());
				finish(SearchWebDetailFragment.class,
						SearchWebDetailFragment.class, false);
			}
		} else {
			finishFragment();
		}
	}

}
