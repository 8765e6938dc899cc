/*
 * Runs a password-reset screen: the user enters a phone number, an SMS code and a new password.
 * Tapping the free-code label requests an SMS code and starts a countdown; tapping the find button
 * submits the reset. Network results are passed to the UI thread through one Handler, keyed by the
 * message codes declared below. When the server answers 40013, 40010 or 40011, token(int) fetches
 * a new token into AppConfig and then repeats the call chosen by its argument. A timer thread and
 * the Handler share Count_Num, and onDestroyView stops the thread and drops pending countdown
 * messages.
 */
package com.ralrilia.filmfly.my.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import com.ralrilia.filmfly.base.utils.Md5Utils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.ClearEditText;
import com.ralrilia.filmfly.base.widget.SethButton;
import com.ralrilia.filmfly.my.entity.MessageToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordFragment extends BaseQFragment{

	private ClearEditText mPhoneEditText;
	private ClearEditText mYZMEditText;
	private TextView mFree;
	private ClearEditText mPasswordEditText;
	private SethButton mFindBtn;
	/**
	 * Handler message codes for a parsed reset response and a failed reset request.
	 */
	private final int FIND_SUCCESS = 0;
	private final int FIND_FAIL = 1;

	private final int DELAY_TIME = 60;
	/**
	 * Seconds left before another SMS code may be requested; the timer thread writes it and the
	 * Handler reads it.
	 */
	private int Count_Num = DELAY_TIME;
	/**
	 * Used as the Handler message code for countdown ticks, kept distinct from the other codes so
	 * the switch can tell them apart.
	 */
	private final int TIME = 1000;
	
	private final int GET_SMS = 1002;
	/**
	 * Kept so onDestroyView can interrupt the countdown.
	 */
	private Thread mTimeThread;
	private AppConfig mConfig;

	/**
	 * Attaches an empty arguments bundle; the fragment reads no arguments.
	 */
	public static BaseFragment newInstance(){
		BaseFragment forgetFragment = new ForgetPasswordFragment();

		Bundle args =  new Bundle();
		forgetFragment.setArguments(args);
		return forgetFragment;
	}
	
	@Override
	public int getContentViewResource() {
		return R.layout.forget_password_fragment;
	}

	@Override
	public String getNavTitle() {
		return "找回密码";
	}

	@Override
	public void initComponent() {
		mPhoneEditText = (ClearEditText) getView().findViewById(R.id.phone);
		mYZMEditText = (ClearEditText) getView().findViewById(R.id.yanzhengma);
		mFree = (TextView) getView().findViewById(R.id.free_message);
		mPasswordEditText = (ClearEditText) getView().findViewById(R.id.pwd);
		mFindBtn = (SethButton) getView().findViewById(R.id.find);
	}

	@Override
	public void initData() {
		showNavBar();
		mConfig = AppConfig.getAppConfig(getContext());
		mFindBtn.addEditText(mPhoneEditText,mYZMEditText,mPasswordEditText);
	}

	@Override
	public void setListener() {
		mFindBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The keyboard is hidden on every tap, even when validation fails.
				String pwd1 = mPasswordEditText.getText().toString().trim();
				String phone = mPhoneEditText.getText().toString().trim();
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
				if (!Utils.isMobileNO(phone)) {
					Utils.showToast("请输入正确的手机格式");
					return;
				}
				// Bounds are inclusive: a 5-character password is rejected, and 6 or 20 characters
				// pass on to checkPassword. The SMS code field is not checked here.
				if (pwd1.length()>=6&&pwd1.length()<=20){
					if (CommonUtil.checkPassword(pwd1)){
						post();
					}else {
						Utils.showToast("密码须是字母和数字组合");
					}

				}else {
					Utils.showToast("密码长度不在规定的长度范围内");
				}


			}
		});

		mFree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!Utils.isMobileNO(mPhoneEditText.getText().toString().trim())) {
					Utils.showToast("请输入正确的手机格式");
					return;
				}
				verifyMobile();
			}
		});
	}

	/**
	 * The password is sent as its MD5 hash, and the same fields are read again here, so post()
	 * also works when token() calls it for a retry.
	 */
	public void post (){
		startLoading();
		FinalHttp finalHttp = new FinalHttp();
		AjaxParams params = new AjaxParams();
		//公共参数
		String token =  mConfig.getToken();
		String token_id = mConfig.getToken_id();

		params.put("app_key", AppInterface.APP_KEY);
		params.put("token", token);
		params.put("token_id", token_id);
		params.put("type", "2");
		params.put("pwd", Md5Utils.md5 (mPasswordEditText.getText().toString().trim()));
		params.put("code", mYZMEditText.getText().toString().trim());
		params.put("mobile", mPhoneEditText.getText().toString().trim());
		String noncestr = CommonUtil.getRandomString();
		params.put("noncestr", noncestr);
		// The signature is computed over every parameter added so far, so sign1 must be added
		// last; any field put after this line would not be signed.
		String sign = CommonUtil.getSignValue(params.getUrlParams());
		params.put("sign1", sign);
		finalHttp.post(AppInterface.memberSetPwd(), params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object o, Object... objects) {
				super.onSuccess(o, objects);
				// A null or empty body sends no message, and a body that is not JSON is ignored,
				// so in both cases the user sees only the loading indicator end.
				if (o!=null&&!"".equals(o.toString())){
					String str = new String(o.toString());
					try {
						JSONObject jsonObject = new JSONObject(str);
						Message message = new Message();
						message.obj = jsonObject;
						message.what = FIND_SUCCESS;
						handler.sendMessage(message);

					} catch (Exception e) {
					}
				}
				endLoading();
			}

			@Override
			public void onFailure(Exception e, Object... objects) {
				super.onFailure(e, objects);
				handler.sendEmptyMessage(FIND_FAIL);
				endLoading();
			}
		});
	}

	/**
	 * Needs mConfig set by initData. On success it posts GET_SMS carrying the code's lifetime,
	 * which starts the countdown.
	 */
	public void verifyMobile () {
		startLoading();
		//公共参数
		String token =  mConfig.getToken();
		String token_id = mConfig.getToken_id();

		String mobile = mPhoneEditText.getText().toString().trim();
		Map<String,String> params = AppInterface.getParams();
		params.put("token_id",token_id);
		params.put("token", token);
		params.put("mobile",mobile);
		params.put("service_id", AppInterface.FIND_PHONE_CODE);
		Type type = new TypeToken<BaseResponse<MessageToken>>(){}.getType();
		mQueryRequest = SethVolleyUtils.post(AppInterface.memberCode(), params, type, new Response.Listener<BaseResponse<MessageToken>>() {
			@Override
			public void onResponse(BaseResponse<MessageToken> response) {
				if (response.isSuccessed()){
					Message message = handler.obtainMessage();
					message.obj = response.getData().getLife();
					message.what = GET_SMS;
					message.sendToTarget();
				}else {
					// These codes mean the token must be refreshed; token(1) then calls
					// verifyMobile again, which restarts loading after the endLoading below.
					if (response.getRet_code().equals("40013")||response.getRet_code().equals("40010")||response.getRet_code().equals("40011")){
						token(1);
					}else{
						Utils.showToast(response.getRet_message());
					}
				}
				endLoading();
			}
		} , errorListener);
	}
	/**
	 * num selects the retry: 1 repeats verifyMobile, 2 repeats post, and any other value only
	 * stores the new token. An unsuccessful response stores nothing and retries nothing.
	 */
	public void token (final int num){
		String stamp = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String clientver = DeviceUtils.getVersionName(getContext());
		String deviceid = DeviceUtils.getDeviceID(getContext());
		String passort = mConfig.getPassort();
		Map<String, String> mParams = new HashMap<String, String>();
		mParams.put("app_key", AppInterface.APP_KEY);
		mParams.put("stamp", stamp);
		mParams.put("sign", sign);
		mParams.put("client_ver", clientver);
		mParams.put("device_imei", deviceid);
		mParams.put("device_os", AppInterface.DEVICE_OS);
		// Falls back to the app-wide passport constant when no member passport is saved.
		if (Utils.isNotNull(passort)) {
			mParams.put("member_passport", passort);
		} else {
			mParams.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}
		Type type = new TypeToken<BaseResponse<RToken>>(){}.getType();
		SethVolleyUtils.post(AppInterface.pubInit(),mParams, type, new Response.Listener<BaseResponse<RToken>>() {
			@Override
			public void onResponse(BaseResponse<RToken> response) {
				if (response.isSuccessed()){
					mConfig.setToken(response.getData().getToken().getToken());
					mConfig.setToken_id(response.getData().getToken().getToken_id());
					if (num==1){
						verifyMobile();
					}else if (num==2){
						post();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				errorListener.onErrorResponse(volleyError);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject jsonObject;
			switch (msg.what) {
			case FIND_SUCCESS:
				jsonObject = (JSONObject) msg.obj;
				try {
					// ret_code "0" means success and closes the fragment.
					if (jsonObject.getString("ret_code").equals("0")) {
						Utils.showToast("找回密码成功");
						finishFragment();
					}else if (jsonObject.getString("ret_code").equals("40013")||jsonObject.getString("ret_code").equals("40010")
							||jsonObject.getString("ret_code").equals("40011")){
						token(2);
					}else {
						Utils.showToast(jsonObject.getString("ret_message"));
					}
				} catch (JSONException e) {e.printStackTrace();}
				break;

			case FIND_FAIL:
				Utils.showToast("找回密码失败");
				break;

			// Each tick shows the remaining seconds, for example "59s", and at zero re-enables the
			// label so a new code can be requested.
			case TIME:
				if (Count_Num <= 0) {
					mFree.setEnabled(true);
					mFree.setText("免费获取");
				}else{
					mFree.setText(Count_Num +"s");
				}
				break;

			case GET_SMS:
				String life = (String) msg.obj;
				// life must be a decimal string, for example "60" gives a 60-second countdown; a
				// non-numeric value throws NumberFormatException here.
				Count_Num = Integer.valueOf(life);
				// The label stays disabled until the TIME tick that sees zero.
				mFree.setEnabled(false);
				mFree.setText(Count_Num +"s");
				// Each GET_SMS starts a new thread.
				mTimeThread = new Thread(new timeRunable());
				mTimeThread.start();
				break;

				
			}
		}
	};
	
	/**
	 * Sleeps one second, decrements Count_Num and posts a TIME tick, so a count of 60 produces 60
	 * ticks and the last one carries 0. An interrupt ends the loop early.
	 */
	private class timeRunable implements Runnable {
		@Override
		public void run() {
			while (Count_Num > 0) {
				try {
					Thread.sleep(1000);
					Count_Num--;
					Message message = handler.obtainMessage();
					message.what = TIME;
					message.sendToTarget();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Interrupting the sleep makes the timer thread return, and removing queued GET_SMS and
		// TIME messages keeps the Handler from updating mFree after the view is destroyed.
		if (mTimeThread != null) {
			mTimeThread.interrupt();
		}
		handler.removeMessages(GET_SMS);
		handler.removeMessages(TIME);
		super.onDestroyView();
	}
}
