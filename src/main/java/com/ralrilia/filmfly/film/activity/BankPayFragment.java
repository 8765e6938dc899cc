/*
 * Shows a bank's payment page in a WebView and, once paying ends or the user leaves, opens
 * DialogBankPayFragment for the same order and closes this fragment. initData reads the arguments
 * packed by newInstance, sets up the WebView, clears cookies, loads the URL and installs the
 * clients; it relies on the views looked up in initComponent, so it must run after it. Five exits
 * lead to the same handoff: the back button, a back press, returning from the app opened for
 * mbspay: links, a redirect URL carrying result parameters, and page HTML containing "pay success"
 * reported through mHandler. Each exit picks the dialog overload by mType.
 */
package com.ralrilia.filmfly.film.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cmb.pb.util.CMBKeyboardFunc;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.activity.BaseQFragment;

/**
 * 银行网页支付
 */
public class BankPayFragment extends BaseQFragment{
	
	private WebView mWebView;
	/**
	 * Payment type from the arguments; 7 and 14 open the dialog overload without a price, and
	 * every other value also passes mPrice.
	 */
	private int mType;
	private LinearLayout mBtn;
	private String mUrl;
	private TextView mTitle;
	private String mOrderId;
	/**
	 * Stays 0.0 for fragments built by the first newInstance, because getDouble returns 0.0 for
	 * the missing "price" key.
	 */
	private double mPrice;
	private String mBankName;
	
	/**
	 * 构造方法
	 * @param type 支付类型
	 * @param url 支付页面地址
	 * @param bankName 银行名称
	 * @param orderId 订单号
	 * @return
	 */
	public static BankPayFragment newInstance(int type, String url, String bankName, String orderId){
		// This overload stores no "price", so initData reads mPrice as 0.0.
		BankPayFragment fragment = new BankPayFragment();
		Bundle bundle = new Bundle();
		bundle.putString("order_id", orderId);
		bundle.putString("url", url);
		bundle.putInt("type", type);
		bundle.putString("name", bankName);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * 构造方法
	 * @param price 充值价格
	 * @param type 支付类型
	 * @param url 支付页面地址
	 * @param bankName 银行名称
	 * @param orderId 订单号
	 * @return
	 */
	public static BaseFragment newInstance(double price, int type, String url, String bankName, String orderId){
		BaseFragment fragment = new BankPayFragment();
		Bundle bundle = new Bundle();
		bundle.putString("order_id", orderId);
		bundle.putString("url", url);
		bundle.putInt("type", type);
		bundle.putDouble("price", price);
		bundle.putString("name", bankName);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public int getContentViewResource() {
		return R.layout.bank_pay_fragment;
	}

	@Override
	public void initComponent() {
		// getView() is only non-null after the fragment's view exists, so this must not run
		// earlier.
		mWebView = (WebView) getView().findViewById(R.id.bank_webview);
		mBtn = (LinearLayout) getView().findViewById(R.id.btn_back);
		mTitle = (TextView) this.getView().findViewById(R.id.title);
	}
	
	/** js与Android交互接口 */
	final class InJavaScriptLocalObj {
		@JavascriptInterface
		public void showSource(String html) {
			// Called from the script injected in onPageFinished. Bridge calls arrive on a WebView
			// thread, not the UI thread, so it posts message 0 to mHandler instead of starting
			// fragments here.
			if (html.contains("pay success")) {
				mHandler.sendEmptyMessage(0);
			}
 		}
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	public void initData() {
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setNeedInitialFocus(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		mWebView.getSettings().setSupportMultipleWindows(false);// 多窗口。如何打开新窗口,默认false
		// The name "local_obj" must match window.local_obj in the script that onPageFinished
		// injects.
		mWebView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		mType = getArguments().getInt("type");
		mUrl = getArguments().getString("url");
		mOrderId = getArguments().getString("order_id");
		mPrice = getArguments().getDouble("price");
		mBankName = getArguments().getString("name");
		mTitle.setText(mBankName);
		
		// Cookies are cleared before loadUrl so the page starts without an earlier session; any
		// failure is ignored and the page still loads.
		try {
			CookieSyncManager.createInstance(getActivity());
			CookieManager.getInstance().removeAllCookie();
			CookieSyncManager.getInstance().sync();
		} catch (Exception e) {
		}	
		mWebView.loadUrl(mUrl);
		
		mWebView.setWebViewClient(new WebViewClient() {
			/**
			 * 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边。
			 * 当跳转到网页时，返回true，说明交互代码返回完毕
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// mbspay: links never load in the WebView; true is returned whether or not the app
				// is installed. The app is started with request code 0, which onActivityResult
				// checks.
				if (url.startsWith("mbspay:")) {
					// 仅在已安装对应银行客户端时跳转
					Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.chinamworld.main");
					if (launchIntent != null) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivityForResult(intent, 0);
					}
					return true;
				}else if (url.startsWith("https://capi.bestpay.com.cn/") && url.contains("resultCode=") && url.contains("result=")) {
					if (mType == 7 || mType == 14) {
						startFragment(DialogBankPayFragment.newInsatnce(mType, mOrderId));
					}else {
						startFragment(DialogBankPayFragment.newInsatnce(mPrice, mType, mOrderId));
					}
					finish(BankPayFragment.class, BankPayFragment.class);
				}
				// Any URL not returned above goes to a new CMBKeyboardFunc; when it does not
				// handle the URL, the default WebViewClient result is used.
				CMBKeyboardFunc KeybordControl = new CMBKeyboardFunc(getActivity());
				if (!KeybordControl.HandleUrlCall(mWebView, url)) {
					return super.shouldOverrideUrlLoading(view, url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Pairs with startLoading in onPageStarted, so each page load shows and hides the
				// loading indicator once.
				endLoading();
				super.onPageFinished(view, url);
				// html加载完成之后，安卓回调这个方法
				view.loadUrl("javascript:window.local_obj.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}
			
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				startLoading();
			}
		});
		
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Utils.showToast("11");
				return super.onJsAlert(view, url, message, result);
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				Utils.showToast("22");
				return super.onJsAlert(view, url, message, result);
			}
			
		});
	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code is checked; resultCode is ignored, so returning from the bank app
		// in any way opens the dialog.
		if (requestCode == 0) {
			if (mType == 7 || mType == 14) {
				startFragment(DialogBankPayFragment.newInsatnce(mType, mOrderId));
			}else {
				startFragment(DialogBankPayFragment.newInsatnce(mPrice, mType, mOrderId));
			}
			finish(BankPayFragment.class, BankPayFragment.class);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void setListener() {
		mBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mType == 7 || mType == 14) {
					startFragment(DialogBankPayFragment.newInsatnce(mType, mOrderId));
				}else {
					startFragment(DialogBankPayFragment.newInsatnce(mPrice, mType, mOrderId));
				}
				finish(BankPayFragment.class, BankPayFragment.class);
			}
		});
	}
	
	@Override
	public String getNavTitle() {
		return "";
	}
	
	@Override
	public boolean onBackPressed() {
		if (mType == 7 || mType == 14) {
			startFragment(DialogBankPayFragment.newInsatnce(mType, mOrderId));
		}else {
			startFragment(DialogBankPayFragment.newInsatnce(mPrice, mType, mOrderId));
		}
		finish(BankPayFragment.class, BankPayFragment.class);
		// The dialog is started and this fragment finished before the superclass result is
		// returned.
		return super.onBackPressed();
	}

	/**
	 * Built without a Looper argument, so messages run on the thread that created the fragment;
	 * showSource relies on this to reach the UI thread.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				if (mType == 7 || mType == 14) {
					startFragment(DialogBankPayFragment.newInsatnce(mType, mOrderId));
				}else {
					startFragment(DialogBankPayFragment.newInsatnce(mPrice, mType, mOrderId));
				}
				finish(BankPayFragment.class, BankPayFragment.class);
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});

}
