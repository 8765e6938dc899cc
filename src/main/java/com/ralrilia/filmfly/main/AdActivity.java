/*
 * Shows a splash image that zooms for two seconds, then moves on to LaucherFragment or
 * MainFragment depending on a stored first-launch flag. initComponent reads the flag and initData
 * loads the config values before starting the animation through initUrl. When the animation ends
 * while online, queryImageView fetches an ad URL and sends it to mHandler. mHandler shows the
 * image and schedules runn 2000 ms later. runn calls queryAnimationEnd, which either leaves at
 * once or first fetches a token through query() when none is stored.
 */
package com.ralrilia.filmfly.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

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
import com.ralrilia.filmfly.base.utils.NetworkUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.BitmapManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告图界面
 * 
 */
public class AdActivity extends BaseQFragment {  

	/**
	 * Returns a new instance with an empty arguments bundle attached, so getArguments() is
	 * non-null later.
	 */
	public static BaseFragment newInstance(){
		BaseFragment f = new AdActivity();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;	
	}
	private View mView;
	private AppConfig mConfig;
	ImageView mWelcome;
	private SharedPreferences preference;
	/**
	 * Holds first_laucher from the laucher preferences; false sends each exit from this screen to
	 * LaucherFragment and true sends it to MainFragment.
	 */
	private boolean flag;
	private BitmapManager bitmapManager;
	/**
	 * The ad image address, assigned only by mHandler from a successful ad response.
	 */
	private String mUrl;
	/**
	 * Read once in initData, so a token that query() or token() saves later into AppConfig does
	 * not change this field.
	 */
	private String mToken;
	private String mTokenId;
	private String mPassPort;

	@Override
	public int getContentViewResource() {
		return R.layout.ad_main;
	}

	@Override
	public String getNavTitle() {
		return "";
	}

	Animation mFadeIn;
	Animation mFadeOut;

	@Override
	public void initComponent(){
		mWelcome=(ImageView)getView().findViewById(R.id.welcome);
		preference =getContext().getSharedPreferences("laucher", Context.MODE_PRIVATE);

		// A missing key reads as false, so a fresh install takes the LaucherFragment route.
		flag = preference.getBoolean("first_laucher", false);

	}

	@Override
	public void initData(){
		mConfig = AppConfig.getAppConfig(getContext());
		mPassPort = mConfig.getPassort();
		mToken = mConfig.getToken();
		mTokenId = mConfig.getToken_id();
		// initImage must run before intPreImage because initUrl may call bitmapManager.loadBitmap.
		initImage();
		intPreImage();		 			   
	}

	public void intPreImage(){		
		initUrl();
	}

	public void initImage(){
		bitmapManager=new BitmapManager();	
	}

	@Override
	public void setListener() {
	}

	/**
	 * what 1 carries the ad URL from a successful response and what 2 carries the server's failure
	 * message to show as a toast.
	 */
	Handler mHandler = new Handler( new Handler.Callback() {
		@Override
		public boolean handleMessage( Message msg ){
			switch( msg.what ){
			case 1:
				mUrl = (String) msg.obj; 
				// A null or empty URL keeps the bundled start image, but the delayed exit below is
				// still scheduled.
				if(Utils.isNotNull(mUrl)){ 
					mWelcome.clearAnimation();
					bitmapManager.loadBitmap(mUrl,mWelcome);
				}
				break;
			case 2:
				if( msg.obj != null && !"".equals( msg.obj ) ) {
					Utils.showToast( (String) msg.obj );
				}
				break;

			}
			// Each handled message, whatever its what value, schedules runn once 2000 ms later, so
			// a loaded ad stays on screen for about two seconds before the screen moves on.
			mHandler.postDelayed(runn, 2000);
			return false;
		}
	});

	Runnable runn =new Runnable() {
		@Override
		public void run(){
			queryAnimationEnd();
		}
	};

	/**
	 * Offline, this moves on at once. Online with no stored token, it first fetches one through
	 * query(), which moves on once that request completes.
	 */
	private void queryAnimationEnd() {
		if(Utils.isNetWorkOk()){ 
			if(Utils.isNotNull(mToken)) {
				if(!flag){
					startFragment(LaucherFragment.newInstance());
				}
				else{
					startFragment(MainFragment.newInstance());	
				}
				finish(AdActivity.class,AdActivity.class,false);
			}
			else {
				query();
			}
		} else{
			if(!flag){
				startFragment(LaucherFragment.newInstance());
			}
			else{
				startFragment(MainFragment.newInstance());	
			}
			finish(AdActivity.class,AdActivity.class);
		}
	}



	//动画
	public void initUrl(){
		// mUrl is set only by the handler, so on the call from initData it is still null and the
		// bundled appstartopen image is shown.
		if(Utils.isNotNull(mUrl)){
			bitmapManager.loadBitmap(mUrl,mWelcome);
		}else{
			mWelcome.setImageResource(R.drawable.appstartopen);
		}
		// Grows the image from 100% to 130% about its own centre (pivot 0.5, 0.5) over 2000 ms.
		// The end of this animation drives the next step.
		ScaleAnimation alphaAnimation = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		alphaAnimation.setFillEnabled(true);
		alphaAnimation.setDuration(2000);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {	 
				// Online, the ad request runs and the handler schedules the exit. Offline,
				// queryAnimationEnd runs straight away.
				if (NetworkUtils.isNetworkAvailable(getContext())){
					queryImageView();
				}else{
					queryAnimationEnd();
				}
			}
		});
		mWelcome.startAnimation(alphaAnimation); 
	}

	public void queryImageView(){
		// Posts with no parameters and keeps the request in mQueryRequest. The ad URL is read from
		// data.ad.android of the RToken response.
		mQueryRequest = SethVolleyUtils.post(AppInterface.pubAd(), null, new TypeToken<BaseResponse<RToken>>(){}.getType(),
				new Response.Listener<BaseResponse<RToken>>() {

			@Override
			public void onResponse(BaseResponse<RToken> response) {
				if(response.isSuccessed()){ 
					Message message = new Message();
					message.what=1;
					message.obj = response.getData().getAd().getAndroid();
					mHandler.sendMessage(message);
				}else{
					Message message = new Message();
					message.what=2;
					message.obj = response.getRet_message();
					mHandler.sendMessage(message);
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A transport error never reaches mHandler, so the same 2000 ms exit has to be
				// scheduled here.
				endLoading();
				mHandler.postDelayed(runn, 2000);
			} 
		});
	}


	/**
	 * Requests a token from pubInit using the stored passport, or AppInterface.MEMBER_PASSPORT
	 * when none is stored. On success it saves the token and token_id in AppConfig and then
	 * requests the ad. Unlike query(), it re-reads the passport from mConfig instead of using the
	 * value cached in initData.
	 */
	public void token(){
		String stamp=CommonUtil.getStamp();
		String sign=CommonUtil.getSign();
		String client_ver = DeviceUtils.getVersionName(getContext());
		String device_imei = DeviceUtils.getDeviceID(getContext());
		mPassPort = mConfig.getPassort();
		Map<String, String> requestParams =new HashMap<String, String>();
		requestParams.put("app_key", AppInterface.APP_KEY);
		requestParams.put("stamp", stamp);
		requestParams.put("sign", sign);
		requestParams.put("client_ver", client_ver);
		requestParams.put("device_imei", device_imei);
		requestParams.put("device_os", AppInterface.DEVICE_OS);
		if(Utils.isNotNull(mPassPort)){
			requestParams.put("member_passport", mPassPort);
		}else{
			requestParams.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}
		SethVolleyUtils.post(AppInterface.pubInit(), requestParams, new TypeToken<BaseResponse<RToken>>(){}.getType(), 
				new Response.Listener<BaseResponse<RToken>>() {

			@Override
			public void onResponse(BaseResponse<RToken> response) {
				if(response.isSuccessed()){
					mConfig.setToken(response.getData().getToken().getToken());
					mConfig.setToken_id(response.getData().getToken().getToken_id());
					queryImageView();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}


	/**
	 * Sends the same request as token(), but it stores the token on success and then leaves this
	 * screen instead of loading the ad.
	 */
	public void query(){
		String stamp=CommonUtil.getStamp();
		String sign=CommonUtil.getSign();
		String client_ver = DeviceUtils.getVersionName(getContext());
		String device_imei = DeviceUtils.getDeviceID(getContext());
		Map<String, String> requestParams =new HashMap<String, String>();
		requestParams.put("app_key", AppInterface.APP_KEY);
		requestParams.put("stamp", stamp);
		requestParams.put("sign", sign);
		requestParams.put("client_ver", client_ver);
		requestParams.put("device_imei", device_imei);
		requestParams.put("device_os", AppInterface.DEVICE_OS);
		if(Utils.isNotNull(mPassPort)){
			requestParams.put("member_passport", mPassPort);
		}else{
			requestParams.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}
		mQueryRequest = SethVolleyUtils.post(AppInterface.pubInit(), requestParams, new TypeToken<BaseResponse<RToken>>(){}.getType(), 
				new Response.Listener<BaseResponse<RToken>>() {

			@Override
			public void onResponse(BaseResponse<RToken> response) {
				if(response.isSuccessed()){
					mConfig.setToken(response.getData().getToken().getToken());
					mConfig.setToken_id(response.getData().getToken().getToken_id());
				}
				// Navigation happens whether or not the response succeeded; only saving the token
				// depends on isSuccessed().
				if(!flag){
					startFragment(LaucherFragment.newInstance());
				}else {
					startFragment(MainFragment.newInstance());	
				}
				finish(AdActivity.class,AdActivity.class,false);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed token request also routes on by flag, just as a response does.
				endLoading();
				if(!flag){
					startFragment(LaucherFragment.newInstance());
				}else {
					startFragment(MainFragment.newInstance());	
				}
				finish(AdActivity.class,AdActivity.class,false);
			}
		},false);
	}

}
