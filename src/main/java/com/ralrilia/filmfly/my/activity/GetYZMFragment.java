/*
 * Runs the SMS verification-code step for the phone number passed in, then either binds that
 * number or moves on to setting a password. verifyMobile asks the server to send a code and puts
 * the returned code lifetime in a GET_SMS message. The handler then disables the send button and
 * starts a background countdown that ticks TIME messages back to it. The main button calls query()
 * when "exist" is "1"; otherwise it forwards the typed code and phone to SetThreePwdFragment. Both
 * requests treat ret codes 40013, 40010 and 40011 as an expired token: token() fetches a new one
 * and replays the request.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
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
import com.ralrilia.filmfly.base.widget.ClearEditText;
import com.ralrilia.filmfly.base.widget.SethButton;
import com.ralrilia.filmfly.my.entity.MessageToken;
import com.ralrilia.filmfly.my.entity.MyToken;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * 获取验证码界面
 */
public class GetYZMFragment extends BaseQFragment {
	private TextView mYZM;// 短信按钮
	private ClearEditText mEditText;// 验证码输入框
	private SethButton mBtn;// 下一步
	private String mPhone;// 手机号码
	private String mExist;// 是否存在
	/**
	 * TIME and GET_SMS are Handler message codes, not durations; the one-second tick is written
	 * separately inside timeRunable.
	 */
	private static final int TIME = 1000;
	private static final int GET_SMS = 1002;
	/**
	 * Starting countdown only: GET_SMS overwrites Count_Num with the lifetime the server returns.
	 */
	private static final int DELAY_TIME = 60;
	/**
	 * Kept so onDestroyView can interrupt the countdown.
	 */
	private Thread mTimeThread;
	/**
	 * Seconds left before another code may be requested; the countdown thread decrements it and
	 * the handler reads it for the label.
	 */
	private int Count_Num = DELAY_TIME;
	private AppConfig mConfig;
	
	/**
	 * initData reads the values back under the same keys, "phone" and "exist".
	 */
	public static BaseFragment newInstance(String phone, String exists) {  
        BaseFragment fragment = new GetYZMFragment(); 
        Bundle args = new Bundle();  
        args.putString("phone", phone);  
        args.putString("exist", exists);
        fragment.setArguments(args);  
        return fragment;  
	}
	
	@Override
	public void initComponent() {
		mYZM = (TextView) getView().findViewById(R.id.duanxin);
		mEditText = (ClearEditText) getView().findViewById(R.id.yanzhengma);
		mBtn = (SethButton) getView().findViewById(R.id.next_btn);
	}
	
	@Override
	public void initData() {
		showNavBar();
		mConfig = AppConfig.getAppConfig(getContext());
		mPhone = getArguments().getString("phone");
		mExist = getArguments().getString("exist");
		//如果该手机号已存在
		if (Utils.isNotNull(mExist) && mExist.equals("1")) {
			mBtn.setText("确定绑定");
		} else {
			mBtn.setText("下一步");
		}
		mBtn.addEditText(mEditText);
	}
	
	@Override
	public void setListener() {
		mYZM.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 获取验证码
				verifyMobile();
			}
		});
		mBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the binding path checks the code with the server here; the other path hands
				// the trimmed code on unverified.
				if (Utils.isNotNull(mExist) && mExist.equals("1")) {
					query();
				} else {
					startFragment(SetThreePwdFragment.newInstance(mEditText.getText().toString().trim(), mPhone));
				}
			}
		});
	}
	
	@Override
	public int getContentViewResource() {
		return R.layout.get_yzm_fragment;
	}
	
	@Override
	public String getNavTitle() {
		return "获取验证码";
	}
	
	/**
	 * Owns every view update in this screen, for the server responses and for the countdown ticks,
	 * so background code only posts messages.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_SMS:
				String data = (String) msg.obj;
				// The lifetime arrives as a String and is parsed, e.g. "60" gives a disabled
				// button labelled "60s"; a non-numeric value would throw NumberFormatException.
				Count_Num = Integer.valueOf(data);
				mYZM.setEnabled(false);
				mYZM.setText(Count_Num + "s");
				// A new thread per successful send counts Count_Num down to zero.
				mTimeThread = new Thread(new timeRunable());
				mTimeThread.start();
				break;
			case TIME:
				// At zero the button is re-enabled and its label restored, so the user can ask for
				// a fresh code.
				if (Count_Num <= 0) {
					mYZM.setEnabled(true);
					mYZM.setText("获取验证码");
				} else {
					mYZM.setText(Count_Num + "s");
				}
				break;
			// Posted by listener after a successful bind: it stores the passport and phone, then
			// broadcasts an EventMsg flagged "set_yzm_pwd".
			case 1:
				MyToken myToken = (MyToken) msg.obj;
				mConfig.setPassort(myToken.getMember().getPassport());
				mConfig.setMobile(mPhone);// 电话号码
				Bundle bundle = new Bundle();
				bundle.putBoolean("set_yzm_pwd", true);
				EventMsg eventMsg = new EventMsg(1, bundle);
				EventBus.getDefault().post(eventMsg);
				finish(GetYZMFragment.class, LoginFragment.class);// 关闭获取验证码页面
				finish(LoginFragment.class, LoginFragment.class);// 关闭登录页面
				break;
			}
		}
	};
	
	/**
	 * Sends the stored token pair, the phone and the trimmed code to the bind endpoint; listener
	 * handles the reply and errorListener handles network failure.
	 */
	public void query() {
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		Map<String, String> params = AppInterface.getParams();
		params.put("token_id", token_id);
		params.put("token", token);
		params.put("mobile", mPhone);
		params.put("code", mEditText.getText().toString().trim());
		Type type = new TypeToken<BaseResponse<MyToken>>() {
		}.getType();
		this.mQueryRequest = SethVolleyUtils.post(AppInterface.memberMobile3(), params, type, listener, errorListener);
	}

	Response.Listener<BaseResponse<MyToken>> listener = new Response.Listener<BaseResponse<MyToken>>() {

		@Override
		public void onResponse(BaseResponse<MyToken> response) {
			// The result goes through the handler as what 1, so config updates and closing screens
			// happen in one place.
			if (response.isSuccessed()) {
				Message msg = new Message();
				msg.obj = response.getData();
				msg.what = 1;
				handler.sendMessage(msg);
			} else {
				if (response.getRet_code().equals("40013")
						|| response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
					// Type 2 makes token() call query() again once a new token is saved.
					token(2);
				} else {
					Utils.showToast(response.getRet_message());
				}
			}
			endLoading();
		}
	};
	
	// 获取验证码
	public void verifyMobile() {
		// Asks the server to text a code to mPhone under the THREE_BIND_PHONE service id;
		// mListener receives the reply.
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		String mobile = mPhone;
		Map<String, String> params = AppInterface.getParams();
		params.put("token_id", token_id);
		params.put("token", token);
		params.put("mobile", mobile);
		params.put("service_id", AppInterface.THREE_BIND_PHONE);
		Type type = new TypeToken<BaseResponse<MessageToken>>() {}.getType();
		this.mQueryRequest = SethVolleyUtils.post(AppInterface.memberCode(), params, type, mListener, errorListener);
	}
	
	Response.Listener<BaseResponse<MessageToken>> mListener = new Response.Listener<BaseResponse<MessageToken>>() {
		
		@Override
		public void onResponse(BaseResponse<MessageToken> response) {
			if (response.isSuccessed()) {
				Message msg = handler.obtainMessage();
				// Only the lifetime is passed on; GET_SMS turns it into the countdown.
				msg.obj = response.getData().getLife();
				msg.what = GET_SMS;
				msg.sendToTarget();
			} else {
				if (response.getRet_code().equals("40013")
						|| response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
					// Type 1 makes token() resend the code request after refreshing.
					token(1);
				} else {
					Utils.showToast(response.getRet_message());
				}
			}
			endLoading();
		}
	};
	
	/**
	 * Each loop sleeps one second, decrements Count_Num and posts TIME, so a lifetime of 60 gives
	 * 60 ticks. It ends at zero or returns when interrupted during the sleep.
	 */
	private class timeRunable implements Runnable {
		public void run() {
			while (Count_Num > 0) {
				try {
					Thread.sleep(1000);
					Count_Num--;
					Message msg = handler.obtainMessage();
					msg.what = TIME;
					msg.sendToTarget();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Interrupting stops the countdown loop, and removing queued GET_SMS and TIME messages
		// keeps the handler from touching a destroyed view.
		if (mTimeThread != null) {
			mTimeThread.interrupt();
		}
		handler.removeMessages(GET_SMS);
		handler.removeMessages(TIME);
		super.onDestroyView();
	}
	
	// 重新获取token
	public void token(final int type) {
		// Requests a new token using a stamp, sign, app version, device id and passport. It saves
		// the result and replays the request chosen by type: 1 for verifyMobile, 2 for query. Any
		// other value only saves the token.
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

		// Without a stored passport the shared AppInterface.MEMBER_PASSPORT is sent.
		if (Utils.isNotNull(passort)) {
			params.put("member_passport", passort);
		} else {
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}
		Type tokenType = new TypeToken<BaseResponse<RToken>>() {
		}.getType();
		SethVolleyUtils.post(AppInterface.pubInit(), params, tokenType, new Response.Listener<BaseResponse<RToken>>() {

			@Override
			public void onResponse(BaseResponse<RToken> response) {
				if (response.isSuccessed()) {
					// 保存token
					mConfig.setToken(response.getData().getToken().getToken());
					mConfig.setToken_id(response.getData().getToken().getToken_id());
					if (type == 1) {
						verifyMobile();
					} else if (type == 2) {
						query();
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed refresh is reported the same way as a failed request.
				errorListener.onErrorResponse(error);
			}
		});
	}
}
