/*
 * A checkout screen for a group-buy deal. It fills price, quantity and refund text from the
 * TuanToken passed in its arguments, keeps the quantity between the deal's minimum and its sku
 * limit, and collects a phone number. On submit, a user with no stored passport first logs in by
 * SMS code (loginYZM), and handler case 3 then places the order; otherwise tuanCreate runs
 * directly. Network replies become Messages for mHandler, which updates the UI, opens the payment
 * fragment, and runs the SMS countdown driven by a background timeRunable thread through the
 * shared Count_Num. Replies with codes 40013, 40010 or 40011 go through token(), which refreshes
 * the API token and repeats the failed request.
 */
package com.ralrilia.filmfly.film.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.ralrilia.filmfly.base.dialog.AlertDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.ClearEditText;
import com.ralrilia.filmfly.base.widget.SethButton;
import com.ralrilia.filmfly.film.entity.OrderOptionToken;
import com.ralrilia.filmfly.film.entity.TuanToken;
import com.ralrilia.filmfly.my.entity.Member;
import com.ralrilia.filmfly.my.entity.MessageToken;
import com.ralrilia.filmfly.my.entity.MyToken;

import de.greenrobot.event.EventBus;

import java.util.Map;

import net.tsz.afinal.ACache;

/**
 * Fields hold view references bound in initComponent, the deal read in initData, and Count_Num,
 * the SMS countdown that both the UI handler and the timer thread read and write.
 */
public class CheckTuanOrderFragment extends BaseQFragment {

	private TextView mTvPrice;
	private TextView mTips;
	private TextView mTVAllPrice;
	private EditText mEditTextNum;
	private ClearEditText mCodeEdit;
	private EditText mEditTextPhone;
	private Button mTuanJianBtn;
	private Button mTuanJiaBtn;
	private TextView mRefund1;
	private TextView mRefund2;
	private TuanToken mToken;
	private ImageView mCancel;
	private TextView mTitle;
	private LinearLayout mEtLayout;
	private SethButton mSethBtn;
	private TextView mDx;
	private AppConfig mConfig;
	private String mPhone;

	/**
	 * what-codes for mHandler: 0, 1 and 2 come from tuanCreate, TIME comes from the countdown
	 * thread, GET_SMS comes from verifyMobile, and literal 3 comes from loginYZM; they must stay
	 * distinct because handleMessage switches on them.
	 */
	private final int ORDER_SUCCESS = 0;
	private final int ORDER_FAIL = 1;
	private final int ORDER_ERROR = 2;
	private static final int TIME = 1000;
	private static final int GET_SMS = 1002;

	/**
	 * Starting countdown value only; a successful SMS request replaces Count_Num with the server's
	 * life value.
	 */
	private static final int DELAY_TIME = 60;
	private int Count_Num = DELAY_TIME;
	private LinearLayout mIvEt;
	
	/**
	 * The deal travels as a Serializable under "token"; initData reads it back with the same key.
	 */
	public static BaseFragment newInstance(TuanToken token) {
		BaseFragment fragment = new CheckTuanOrderFragment();
		Bundle args = new Bundle();
		args.putSerializable("token", token);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getContentViewResource() {
		return R.layout.check_tuan_order_fragment;
	}

	@Override
	public String getNavTitle() {
		return "提交订单";
	}

	@Override
	public void initComponent() {
		mTitle = (TextView) getView().findViewById(R.id.title);
		mTvPrice = (TextView) getView().findViewById(R.id.tv_price);
		mTVAllPrice = (TextView) getView().findViewById(R.id.tv_all_price);
		mTuanJianBtn = (Button) getView().findViewById(R.id.tuan_jian);
		mTuanJiaBtn = (Button) getView().findViewById(R.id.tuan_jia);
		mEditTextNum = (EditText) getView().findViewById(R.id.tuan_num);
		mEditTextPhone = (EditText) getView().findViewById(R.id.et_phone);
		mDx = (TextView) getView().findViewById(R.id.duanxin);
		mCodeEdit = (ClearEditText) getView().findViewById(R.id.et_code);
		mRefund1 = (TextView) getView().findViewById(R.id.refund1);
		mRefund2 = (TextView) getView().findViewById(R.id.refund2);
		mSethBtn = (SethButton) getView().findViewById(R.id.check_tuan_order_tuan);
		mEtLayout = (LinearLayout) getView().findViewById(R.id.et_layout);
		mCancel = (ImageView) getView().findViewById(R.id.cancel);
		mTips = (TextView) getView().findViewById(R.id.tip);
	}

	@Override
	public void initData() {
		showNavBar();
		// The quantity buttons and submit read mToken without a null check, so this fragment
		// expects to be created through newInstance.
		Bundle args = getArguments();
		mToken = (TuanToken) args.getSerializable("token");
		mConfig = AppConfig.getAppConfig(getContext());
		mPhone = mConfig.getMobile();
		// With no stored passport, the SMS-code row is shown so the user can log in during
		// checkout; with one, it is hidden and the stored mobile is prefilled.
		if(Utils.isNull(mConfig.getPassort())){
			mEtLayout.setVisibility(View.VISIBLE);
		}else{
			mEtLayout.setVisibility(View.GONE);
			if(Utils.isNotNull(mPhone)){
				mEditTextPhone.setText(mPhone);
			}else{
				mEditTextPhone.setText("");
			}
		}
		if (mToken != null) {
			mTitle.setText(mToken.getTitle());
			// The price string is parsed and re-printed as a double, so "25" displays as "25.0元";
			// the total starts equal to the unit price.
			mTvPrice.setText(Double.valueOf(mToken.getPrice_sell()) + "元");
			mTVAllPrice.setText(Double.valueOf(mToken.getPrice_sell()) + "元");
			mRefund1.setText(mToken.getRefund1());
			mRefund2.setText(mToken.getRefund2());
			mTips.setText(mToken.getTips());
			// The minimum seeds the quantity field; the minus button also falls back to it when
			// the field is emptied.
			if (Utils.isNotNull(mToken.getMinimum())) {
				mEditTextNum.setText(mToken.getMinimum());
			}
		}
	}

	@Override
	public void setListener() {
		mCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mEditTextPhone.setText("");
			}
		});
		// The clear icon shows on focus only if the field already has text, and always hides when
		// focus leaves.
		mEditTextPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if(Utils.isNotNull(mEditTextPhone.getText().toString().trim())&&mEditTextPhone.getText().toString().trim().length()>0){
						mCancel.setVisibility(View.VISIBLE);
					}
				}else{
					mCancel.setVisibility(View.GONE);
				}
			}
		});
		mEditTextPhone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Independent of focus, typing toggles the clear icon by whether any text remains.
				if(s.length()>0){
					mCancel.setVisibility(View.VISIBLE);
				}else{
					mCancel.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mSethBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a passport the order waits for a successful SMS-code login; both paths
				// require a valid mobile format first.
				if(Utils.isNull(mConfig.getPassort())){
					if (!Utils.isMobileNO(mEditTextPhone.getText().toString().trim())) {
						Utils.showToast("请输入正确的手机格式!");
						return;
					}
					if (Utils.isNull(mCodeEdit.getText().toString().trim())) {
						Utils.showToast("请输入验证码!");
						return;
					}
					loginYZM();
				}else{
					if (!Utils.isMobileNO(mEditTextPhone.getText().toString().trim())) {
						Utils.showToast("请输入正确的手机格式!");
						return;
					}
					tuanCreate();
				}
			}
		});
		mDx.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty phone is ignored silently; only a non-empty invalid number gets a
				// toast.
				if(Utils.isNull(mEditTextPhone.getText().toString().trim())){
					return;
				}
				if (!Utils.isMobileNO(mEditTextPhone.getText().toString().trim())) {
					Utils.showToast("请输入正确的手机格式");
					return;
				}
				verifyMobile();
				
			}
		});
		mTuanJianBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An emptied quantity field counts as the minimum.
				String text = mEditTextNum.getText().toString().trim();
				// Example with minimum 2: field "5" becomes 4 and the total is 4 × price; field
				// "2" stays 2; an empty field becomes 2. A value below the minimum, such as "1",
				// is left unchanged and priced as is.
				int num = Utils.isNull(text) ? Integer.parseInt(mToken.getMinimum()) : Integer.valueOf(text);
				if (num == Integer.parseInt(mToken.getMinimum())) {
					mEditTextNum.setText(num + "");
				} else if (num > Integer.parseInt(mToken.getMinimum())) {
					num--;
					mEditTextNum.setText(num + "");
				}

				mTVAllPrice.setText(Double.parseDouble(mToken.getPrice_sell())
						* num + "元");
			}
		});
	    
		mTuanJiaBtn.setOnClickListener(new View.OnClickListener() {
 
			@Override     
			public void onClick(View v) {
				String text = mEditTextNum.getText().toString().trim();
				int num = Utils.isNull(text) ? Integer.parseInt(mToken.getMinimum()) : Integer.valueOf(text);
				// The limit test is equality with sku. With sku 10, a field of 10 shows the toast
				// and stops; 9 becomes 10 with total 10 × price.
				if(num == Integer.valueOf(mToken.getSku())){
					int number = Integer.valueOf(mToken.getSku());
					Utils.showToast("{"+mToken.getTitle()+"}最多只能购买"+mToken.getSku()+"份");
					return;
				}
				mEditTextNum.setText(num + 1 + "");
				mTVAllPrice.setText(Double.parseDouble(mToken.getPrice_sell())
						* (num + 1) + "元");
			}
		});
	}

	/**
	 * Logs in with mobile and SMS code. On success the Member is handed to mHandler as what 3,
	 * which caches it and places the order. The three token codes refresh the token and rerun this
	 * method through token(4).
	 */
	public void loginYZM() {
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		String phone = mEditTextPhone.getText().toString().trim();
		String yzm = mCodeEdit.getText().toString().trim();

		Map<String, String> params = AppInterface.getParams();
		params.put("token_id", token_id);
		params.put("token", token);
		params.put("mobile", phone);
		params.put("code", yzm);
		mQueryRequest = SethVolleyUtils.post(AppInterface.memberMobileLogin(),
				params, new TypeToken<BaseResponse<MyToken>>() {
				}.getType(), new Response.Listener<BaseResponse<MyToken>>() {

					@Override
					public void onResponse(BaseResponse<MyToken> response) {
						if (response.isSuccessed()) {
							Message msg = new Message();
							msg.obj = response.getData().getMember();
							msg.what = 3;
							mHandler.sendMessage(msg);
						} else {
							if(response.getRet_code().equals("40013")||response.getRet_code().equals("40010")||response.getRet_code().equals("40011")){
								token(4);
							}else{
								Utils.showToast(response.getRet_message());
							}
							
						}
						endLoading();
					}
				}, errorListener);
	}
	
	/**
	 * Asks the server to send a login code to the phone. On success the code's life, a numeric
	 * string in seconds, goes to mHandler as GET_SMS to start the countdown. Token errors retry
	 * through token(2).
	 */
	public void verifyMobile() {
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		String phone = mEditTextPhone.getText().toString().trim();

		Map<String, String> params = AppInterface.getParams();
		params.put("token_id", token_id);
		params.put("token", token);
		params.put("mobile", phone);
		params.put("service_id", AppInterface.PHONE_YZM_LOGIN);
		mQueryRequest = SethVolleyUtils.post(AppInterface.memberCode(), params,
				new TypeToken<BaseResponse<MessageToken>>() {
				}.getType(), new Response.Listener<BaseResponse<MessageToken>>() {

							@Override
							public void onResponse(BaseResponse<MessageToken> response) {
								if (response.isSuccessed()) {
							    	Message msg = mHandler.obtainMessage();
							    	msg.obj = response.getData().getLife();
							    	msg.what = GET_SMS;
							    	msg.sendToTarget();
								} else {
									if(response.getRet_code().equals("40013")||response.getRet_code().equals("40010")||response.getRet_code().equals("40011")){
										token(2);
									}else{
										Utils.showToast(response.getRet_message());
									}
								}
								endLoading();
							}
						}, errorListener);
	}

	
	/**
	 * Submits the order with the deal id, cinema id, the quantity text as typed, and the phone.
	 * Success, failure message and network error each become a handler message; the handler's
	 * closing endLoading ends the spinner this method starts. Token errors retry through token(1).
	 */
	public void tuanCreate(){
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		
		Map<String, String> params = AppInterface.getParams();
		params.put("token_id", token_id);
		params.put("token", token);
		params.put("cinema_id", mToken.getCinema_id());
		params.put("id", mToken.getId());
		params.put("amount", mEditTextNum.getText().toString().trim());
		params.put("mobile", mEditTextPhone.getText().toString().trim());
		mQueryRequest = SethVolleyUtils.post(AppInterface.tuanCreate(), params,
				new TypeToken<BaseResponse<OrderOptionToken>>() {
				}.getType(), new Response.Listener<BaseResponse<OrderOptionToken>>() {

					@Override
					public void onResponse(
							BaseResponse<OrderOptionToken> response) {
						if (response.isSuccessed()) {
							Message msg = new Message();
							msg.obj = response.getData();
							msg.what = ORDER_SUCCESS;
							mHandler.sendMessage(msg);
						} else {
							if(response.getRet_code().equals("40013")||response.getRet_code().equals("40010")||response.getRet_code().equals("40011")){
								token(1);
							}else{
								Message msg = new Message();
								msg.obj = response.getRet_message();
								msg.what = ORDER_FAIL;
								mHandler.sendMessage(msg);
							}
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						mHandler.sendEmptyMessage(ORDER_ERROR);

					}
				});

	}

	/**
	 * No Looper is passed, so the handler binds to the thread that builds the fragment. Messages
	 * from Volley callbacks and the timer thread therefore run their UI work there.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case ORDER_FAIL:
				// Server refusal text from tuanCreate is shown in a dialog rather than a toast.
				new AlertDialog(getContext()).builder().setMsg((String) msg.obj)
						.show();
				break;
			case ORDER_SUCCESS:
				OrderOptionToken token = (OrderOptionToken) msg.obj;
				// Payment continues in another fragment, keyed only by the new order's id.
				startFragment(TuanOrderPayFragment.newInstance(token.getOrder().getId()));
				break;
			case ORDER_ERROR:
				Utils.showToast("数据有误");
				break;
			// One tick per second from timeRunable; when the count reaches 0 the SMS button is
			// re-enabled with its label restored.
			case TIME:
				if (Count_Num <= 0) {
					mDx.setEnabled(true);
					mDx.setText("获取验证码");
				}else{
					mDx.setText(Count_Num + "s");
				}
				break;
			case GET_SMS:
					// Example: life "60" sets Count_Num to 60, disables the button, shows "60s",
					// and starts a thread that counts down to 0.
					String data = (String) msg.obj;
					Count_Num = Integer.valueOf(data);
					mDx.setEnabled(false);
					mDx.setText(Count_Num + "s");
					new Thread(new timeRunable()).start();
				break;
			case 3:
				// login by SMS code succeeded: cache the member, notify listeners, then place the order
				setCacheYZM((Member) msg.obj);
				Bundle b = new Bundle();
				b.putInt("login_1", 1);
				// Subscribers on the default EventBus receive event 3 with login_1 = 1, telling
				// them the user is now logged in.
				EventMsg eventMsg = new EventMsg(3, b);
				EventBus.getDefault().post(eventMsg);
				tuanCreate();
				break;

			default:
				break;
			}
			// endLoading runs after every message, including each countdown tick.
			endLoading();
			// Returning false lets Handler go on to its own handleMessage, which this anonymous
			// Handler leaves as the base no-op.
			return false;
		}
	});

	/**
	 * Persists the login: the passport goes into ACache with passport_timeout as its lifetime in
	 * seconds, alongside the mobile. AppConfig also gets the passport, mobile and member id, so a
	 * later initData sees a passport and hides the code row.
	 */
	public void setCacheYZM(Member member) {
		ACache mCache = ACache.get(getContext());
		mCache.put("passport", member.getPassport(),Integer.valueOf(member.getPassport_timeout()));
		mCache.put("mobile", mEditTextPhone.getText().toString().trim());
		AppConfig appConfig = AppConfig.getAppConfig(getContext());
		appConfig.setPassort(member.getPassport());
		appConfig.setMobile(mEditTextPhone.getText().toString().trim());
		appConfig.setFilmfly_id(member.getMemberId());
	}
	
	// Refreshes the API token, then retries the request given by type (1 order, 2 SMS code, 4 login).
	public void token(final int type) {
		// The init request identifies the client by timestamp, signature, app version, device id
		// and OS. It sends the stored passport, or the app's default member passport when none is
		// stored.
		String stamp = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String ver = DeviceUtils.getVersionName(this.getContext());
		String imei = DeviceUtils.getDeviceID(this.getContext());
		String member_passport = mConfig.getPassort();
		Map<String, String> params = CommonUtil.getParams();
		params.put("stamp", stamp);
		params.put("sign", sign);
		params.put("client_ver", ver);
		params.put("device_imei", imei);
		params.put("device_os", AppInterface.DEVICE_OS);
		if(Utils.isNotNull(member_passport)){
			params.put("member_passport", member_passport);
		}else{
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}
		SethVolleyUtils.post(AppInterface.pubInit(), params,
				new TypeToken<BaseResponse<RToken>>() {
				}.getType(),
				new Response.Listener<BaseResponse<RToken>>() {

					@Override
					public void onResponse(BaseResponse<RToken> response) {
						// Only a successful refresh stores the new token pair and repeats the
						// original request. Any other reply, or a network error, ends here with no
						// retry.
						if (response.isSuccessed()) {
							mConfig.setToken(response.getData().getToken()
									.getToken());
							mConfig.setToken_id(response.getData().getToken()
									.getToken_id());
							if (type == 1) {
								tuanCreate();
							} else if (type == 2) {
								verifyMobile();
							}else if (type == 4) {
								loginYZM();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});

	}

	
	
	
	/**
	 * Counts Count_Num down to 0, sleeping one second per step and posting a TIME message after
	 * each decrement. Example: starting at 3, it posts three ticks showing "2s", "1s" and then the
	 * restored label.
	 */
	private class timeRunable implements Runnable {
		@Override
		public void run() {
			while (Count_Num > 0) {
				try {
					Thread.sleep(1000);
					Count_Num--;
					Message msg = mHandler.obtainMessage();
					msg.what = TIME;
					msg.sendToTarget();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
