/*
 * Runs a recharge screen: it reads a pay type, amount, card id and count from its arguments,
 * fetches the payment options the user can pick from, and posts a pay request for the chosen
 * option. For pay type 16 the card endpoints are used (cardOptions, cardPay); otherwise the charge
 * endpoints (chargeOptions2, chargePay). Network callbacks post Messages to mHandler, whose
 * callback updates the list or starts the payment screen for the returned order. Responses with
 * one of three return codes go through token(), which stores a new token in AppConfig and replays
 * the call. The payment result comes back as an EventBus message to onEventMainThread, which reads
 * the static CommonUtil.TYPE to pick the screen to return to.
 */
package com.ralrilia.filmfly.film.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.ralrilia.filmfly.base.activity.BaseQFragmentEventBus;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.film.alipay.PayActivity;
import com.ralrilia.filmfly.film.alipay.WxPayActivity;
import com.ralrilia.filmfly.film.entity.ChargeOption;
import com.ralrilia.filmfly.film.entity.ChargeToken;
import com.ralrilia.filmfly.film.entity.OrderToken;
import com.ralrilia.filmfly.film.entity.ThirdPay;
import com.ralrilia.filmfly.my.activity.MyAccountFragment;
import com.ralrilia.filmfly.my.activity.MyMovieCardInfoFragment;
import com.ralrilia.filmfly.my.adapter.ThirdRechargeAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

/**
 * 账户充值
 */
public class ReChargeFragment extends BaseQFragmentEventBus {
	/**
	 * Pay button. Its label shows the amount, and a tap on the option list enables or disables it.
	 */
	private Button mBtn;
	private TextView mTvMoney;
	private TextView mTvZe;
	private TextView mRMB;
	private LinearLayout mLlOrderPayBottom;
	private MyListView mListView;
	private ThirdRechargeAdapter mThirdAdapter;
	/**
	 * Type string of the chosen payment option. initOptions sets it to the first option's type and
	 * list taps change it. It is sent as pay_type and parsed with Integer.valueOf to choose the
	 * payment screen.
	 */
	private String mType;
	private AppConfig mConfig;
	/**
	 * The same list instance is given to the adapter, so it is cleared and refilled in place and
	 * never replaced.
	 */
	private List<ThirdPay> mOrderList;
	private int index;
	private EditText mText;
	private String mMoney;
	private List<ChargeOption> mChargeList;
	private FinalBitmap fb;
	private BitmapDisplayConfig config;
	/**
	 * Copied from the "type" argument. The value 16 routes requests to the card endpoints, and 8,
	 * 13, 15 and 16 are copied into CommonUtil.TYPE before a WeChat payment.
	 */
	private int mPayType;
	private String mCardId;//观影通ID
	/**
	 * Copied from the "num" argument and sent as "cn" only when it is nonzero.
	 */
	private int mNum;



	/**
	 * The "what" codes of messages sent to mHandler. Success messages carry their payload in obj.
	 */
	private final int RECHARGE_SUCCESS = 0;
	private final int RECHARGE_FAIL = 1;
	private final int CHARGE_PAY_SUCCESS = 2;
	private final int CHARGE_PAY_FAIL = 3;
	private final int OPTION_SUCCESS = 4;
	private final int OPTION_FAIL = 5;
	private final int CARD_OPTION_SUCCESS=6;
	private final int CARD_OPTION_FAIL=7;
	/**
	 * Title of the option the user tapped, passed to BankPayFragment. It stays empty if the user
	 * never taps a row.
	 */
	private String mBankName="";

	/**
	 * The money string is later run through Double.parseDouble, so it must be numeric. For
	 * example, "30" is shown as "30.0".
	 */
	public static BaseFragment newInstance(int paytype,String money,String cardid,int cn) {
		BaseFragment fragment = new ReChargeFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type", paytype);
		bundle.putString("money",money);
		bundle.putString("card_id",cardid);
		bundle.putInt("num",cn);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public int getContentViewResource() {
		return R.layout.recharge_content;
	}

	@Override
	public String getNavTitle() {
		// Reads the arguments bundle, so the fragment must be built through newInstance or have
		// the same keys set.
		if (getArguments().getInt("type")==16){
			return "观影通充值";
		}else {
			return "账户充值";
		}
	}

	@Override
	public void initComponent() {
		// Each lookup goes through getView(), so the layout must already be inflated when this
		// runs.
		mTvMoney = (TextView) getView().findViewById(R.id.tv_money);
		mTvZe = (TextView) getView().findViewById(R.id.tv_ze);
		mLlOrderPayBottom = (LinearLayout) getView().findViewById(R.id.ll_order_pay_bottom);
		mBtn = (Button) getView().findViewById(R.id.bt_pay);
		mRMB = (TextView) getView().findViewById(R.id.tv_rmb);
		mListView = (MyListView) getView().findViewById(R.id.lv_option);
	}

	@Override
	public void initData() {
		showNavBar();
		mConfig=AppConfig.getAppConfig(getContext());
		initImageView();
		mPayType=getArguments().getInt("type");
		mMoney=getArguments().getString("money");
		mCardId = getArguments().getString("card_id");
		mNum = getArguments().getInt("num");
		// The text shown here is read back later as option_fee in the pay requests, as the fee in
		// result events, and as the bank-pay amount.
		mTvMoney.setText(Double.parseDouble(mMoney)+"");
		mBtn.setText("确认支付 ￥"+Double.parseDouble(mMoney));
		mOrderList = new ArrayList<ThirdPay>();
		mThirdAdapter = new ThirdRechargeAdapter(this,mOrderList);
		mListView.setAdapter(mThirdAdapter);



		// Chooses the option endpoint by pay type. The same choice is repeated on the pay button.
		if (mPayType==16){
			queryCardPoint();
		}else {
			queryPoint();
		}
	}
	/**
	 * Fetches the card payment options and hands getOptions() to mHandler as CARD_OPTION_SUCCESS,
	 * where the list is cast to List<ThirdPay>.
	 */
	public void queryCardPoint(){
		startLoading();
		String token=mConfig.getToken();
		String token_id=mConfig.getToken_id();
		Map<String , String> params= AppInterface.getParams();
		params.put("token",token);
		params.put("token_id", token_id);
		mQueryRequest= SethVolleyUtils.post(AppInterface.cardOptions(), params, new TypeToken<BaseResponse<ChargeToken>>() {
		}.getType(), new Response.Listener<BaseResponse<ChargeToken>>() {
			@Override
			public void onResponse(BaseResponse<ChargeToken> stringBaseResponse) {

				if(stringBaseResponse.isSuccessed()){
					Message msg=new Message();
					msg.obj=stringBaseResponse.getData().getOptions();
					msg.what=CARD_OPTION_SUCCESS;
					mHandler.sendMessage(msg);
				}else{
					// Any of these three return codes triggers a token refresh with retry type 1,
					// which calls this method again. Loading is not ended on this path, and the
					// replay starts it again.
					if(stringBaseResponse.getRet_code().equals("40013")||stringBaseResponse.getRet_code().equals("40010")||stringBaseResponse.getRet_code().equals("40011")){
						token(1);
					}else {
						Utils.showToast(stringBaseResponse.getRet_message());
						endLoading();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// The handler switch has no case for this code, so its default branch runs and
				// only endLoading has a visible effect.
				mHandler.sendEmptyMessage(CARD_OPTION_FAIL);
				endLoading();
			}
		});
	}

	/**
	 * Same request flow as queryCardPoint, but against chargeOptions2, and the list comes from
	 * getPaytype() instead of getOptions(). Retry type 2.
	 */
	public void queryPoint(){
		startLoading();
		String token=mConfig.getToken();
		String token_id=mConfig.getToken_id();
		Map<String , String> params= AppInterface.getParams();
		params.put("token",token);
		params.put("token_id",token_id);
		mQueryRequest= SethVolleyUtils.post(AppInterface.chargeOptions2(), params, new TypeToken<BaseResponse<ChargeToken>>() {
		}.getType(), new Response.Listener<BaseResponse<ChargeToken>>() {
			@Override
			public void onResponse(BaseResponse<ChargeToken> stringBaseResponse) {
				if(stringBaseResponse.isSuccessed()){
					Message msg=new Message();
					msg.obj=stringBaseResponse.getData().getPaytype();
					msg.what=OPTION_SUCCESS;
					mHandler.sendMessage(msg);
				}else{
					if(stringBaseResponse.getRet_code().equals("40013")||stringBaseResponse.getRet_code().equals("40010")||stringBaseResponse.getRet_code().equals("40011")){
						token(2);
					}else{
						endLoading();
						Utils.showToast(stringBaseResponse.getRet_message());
					}

				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				mHandler.sendEmptyMessage(OPTION_FAIL);
				endLoading();
			}
		});
	}

	/**
	 * Sets up a FinalBitmap loader that shows the loading_z drawable while loading and on failure.
	 * The display size is a square half the screen width.
	 */
	public void initImageView() {
		fb = FinalBitmap.create(getContext());// 初始化fb
		fb.configLoadfailImage(R.drawable.loading_z);
		fb.configLoadingImage(R.drawable.loading_z);

        /*
		 * the Animation of the now image will show
		 */
		config = new BitmapDisplayConfig();
		// An empty anonymous Animation is passed, with the user-defined animation type set on the
		// next line.
		config.setAnimation(new Animation() {
		});
		config.setAnimationType(BitmapDisplayConfig.AnimationType.userDefined);

        /*
		 * bitmap size: half the screen width, square
		 */
		float tmpWidth = getContext().getResources()
				.getDisplayMetrics().widthPixels / 2;
		float tmpHeight = tmpWidth;
		double w = Math.floor(tmpWidth);
		double h = w;
		int width = (int) w;
		int height = (int) h;
		config.setBitmapHeight(height);// 高度
		config.setBitmapWidth(width);//宽度
	}

	/**
	 * A null or empty list hides the bottom pay bar. Otherwise it shows the bar, resets the
	 * adapter's selection state and sets mType to the first option's type, so paying works even
	 * without a tap.
	 */
	public void initOptions(List<ThirdPay> options){
		if(options==null||options.size()==0){
			mLlOrderPayBottom.setVisibility(View.GONE);

		}else{
			mLlOrderPayBottom.setVisibility(View.VISIBLE);
			mThirdAdapter.initBoolean();
			mType = options.get(0).getType();
			mThirdAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * Posts to chargeOptions and sends RECHARGE_SUCCESS on success. That handler case ignores the
	 * payload and just calls queryPoint. Retry type 5.
	 */
	public void queryCharge(){
		startLoading();
		String token=mConfig.getToken();
		String token_id=mConfig.getToken_id();
		Map<String , String> params= AppInterface.getParams();
		params.put("token",token);
		params.put("token_id",token_id);
		mQueryRequest= SethVolleyUtils.post(AppInterface.chargeOptions(), params, new TypeToken<BaseResponse<ChargeToken>>() {
		}.getType(), new Response.Listener<BaseResponse<ChargeToken>>() {
			@Override
			public void onResponse(BaseResponse<ChargeToken> stringBaseResponse) {

				if(stringBaseResponse.isSuccessed()){
					Message msg=new Message();
					msg.obj=stringBaseResponse.getData().getOptions();
					msg.what=RECHARGE_SUCCESS;
					mHandler.sendMessage(msg);
				}else{
					if(stringBaseResponse.getRet_code().equals("40013")||stringBaseResponse.getRet_code().equals("40010")||stringBaseResponse.getRet_code().equals("40011")){
						token(5);
					}else {
						Utils.showToast(stringBaseResponse.getRet_message());
						endLoading();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				mHandler.sendEmptyMessage(RECHARGE_FAIL);
				endLoading();
			}
		});
	}

	/**
	 * The Callback handles every message posted by the network listeners. Because it is built with
	 * no Looper argument, it binds to the looper of the thread that constructs the fragment.
	 */
	Handler mHandler= new Handler(new Handler.Callback() {


		@Override
		public boolean handleMessage(Message message) {
			switch (message.what){
				case RECHARGE_SUCCESS:
					endLoading();
					queryPoint();
					break;
				case CHARGE_PAY_SUCCESS:
					endLoading();
					OrderToken data=(OrderToken)message.obj;
					// mType must be a numeric string here. Type 2 goes to PayActivity, 3 to WeChat
					// pay, and 12 does nothing. Any other value opens BankPayFragment with the
					// bank-page URL and order id from the response.
					if(Integer.valueOf(mType)==2){
						new PayActivity(ReChargeFragment.this,data.getPayment_info(),"",mPayType).pay();
					}else if(Integer.valueOf(mType)==3){
						//微信支付
						if(mPayType==13){
							// CommonUtil.TYPE is static and read later by onEventMainThread. For a
							// pay type outside 8, 13, 15 and 16 it keeps whatever value it held
							// before.
							CommonUtil.TYPE=13;
						}else if(mPayType==8){
							CommonUtil.TYPE=8;
						}else if (mPayType==15){
							CommonUtil.TYPE=15;
						}else if(mPayType==16){
							CommonUtil.TYPE=16;
						}
						new WxPayActivity(ReChargeFragment.this,data.getPayment_info(), "").pay();
					}else if(Integer.valueOf(mType)==12){
					}else {
						// The amount is parsed back from the displayed money text, so it matches
						// the option_fee that was sent.
						startFragment(BankPayFragment.newInstance(Double.parseDouble(mTvMoney.getText().toString().trim()),
								mPayType,data.getPayment_info().getData().getUrl(),mBankName,data.getPayment_info().getOrder_id()));
					}
					break;
				case OPTION_SUCCESS:
					endLoading();
					// Refills the shared list in place so the adapter, which holds the same
					// instance, sees the new rows before initOptions notifies it.
					mOrderList.clear();
					mOrderList.addAll((List<ThirdPay>) message.obj);
					initOptions(mOrderList);
					break;

				case CARD_OPTION_SUCCESS:
					endLoading();
					mOrderList.clear();
					mOrderList.addAll((List<ThirdPay>) message.obj);
					initOptions(mOrderList);
					break;
				default:
					break;
			}
			// Returning false lets the Handler also run its own handleMessage after this callback.
			return false;
		}
	});

	@Override
	public void setListener() {
		// Hides the keyboard, then sends the pay request to the card or charge endpoint, using the
		// same type-16 split as initData.
		mBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyboard(v);
				if (mPayType==16){
					cardPay();
				}else {
					chargePay();
				}

			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Single choice: every other row is cleared first, then the tapped row is toggled.
				// For example, tapping row 1 twice selects it and enables the button, then clears
				// it and disables the button. mType keeps the last selected value after a
				// deselect.
				for (int i = 0; i < mOrderList.size(); i++) {
					if (i != position) {
						mThirdAdapter.isSelected.put(i, false);
					}
				}
				if (mThirdAdapter.isSelected.get(position)) {
					mThirdAdapter.isSelected.put(position, false);
					mBtn.setEnabled(false);
				} else {
					mThirdAdapter.isSelected.put(position, true);
					mType = mOrderList.get(position).getType();
					mBankName = mOrderList.get(position).getTitle();
					mBtn.setEnabled(true);

				}
				mThirdAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Requests a charge order with a fixed option_id of "100000". option_fee is taken from the
	 * displayed amount and is added only when that text is non-empty. endLoading runs after every
	 * response, including the token-refresh path. Retry type 3.
	 */
	public void chargePay(){
		startLoading();
		String token=mConfig.getToken();
		String token_id=mConfig.getToken_id();
		Map map= AppInterface.getParams();
		map.put("token", token);
		map.put("token_id",token_id);
		map.put("pay_type", ""+ mType);
		map.put("option_id","100000");
		if(Utils.isNotNull(mTvMoney.getText().toString().trim())){
			map.put("option_fee", mTvMoney.getText().toString().trim());
		}

		mQueryRequest= SethVolleyUtils.post(AppInterface.chargePay(),map,new TypeToken<BaseResponse<OrderToken>>() {
		}.getType(), new Response.Listener<BaseResponse<OrderToken>>() {
			@Override
			public void onResponse(BaseResponse<OrderToken> stringBaseResponse) {
				if(stringBaseResponse.isSuccessed()){
					Message msg=new Message();
					msg.obj=stringBaseResponse.getData();
					msg.what=CHARGE_PAY_SUCCESS;
					mHandler.sendMessage(msg);
				}else{
					if(stringBaseResponse.getRet_code().equals("40013")||stringBaseResponse.getRet_code().equals("40010")||stringBaseResponse.getRet_code().equals("40011")){
						token(3);
					}else {
						Utils.showToast(stringBaseResponse.getRet_message());
					}
				}
				endLoading();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				mHandler.sendEmptyMessage(CHARGE_PAY_FAIL);
				endLoading();
			};
		});
	}


	/**
	 * Requests a card order with card_id, the displayed amount and, if nonzero, cn. A success goes
	 * through the same CHARGE_PAY_SUCCESS case as chargePay. Retry type 4.
	 */
	public void cardPay(){
		startLoading();
		String token=mConfig.getToken();
		String token_id=mConfig.getToken_id();
		Map map= AppInterface.getParams();
		map.put("token", token);
		map.put("token_id",token_id);
		map.put("pay_type", ""+ mType);
		map.put("card_id", mCardId);
		if(Utils.isNotNull(mTvMoney.getText().toString().trim())){
			map.put("option_fee", mTvMoney.getText().toString().trim());
		}
		if (mNum!=0) {
			map.put("cn", mNum + "");
		}
		mQueryRequest= SethVolleyUtils.post(AppInterface.cardPay(),map,new TypeToken<BaseResponse<OrderToken>>() {
		}.getType(), new Response.Listener<BaseResponse<OrderToken>>() {
			@Override
			public void onResponse(BaseResponse<OrderToken> stringBaseResponse) {
				if(stringBaseResponse.isSuccessed()){
					Message msg=new Message();
					msg.obj=stringBaseResponse.getData();
					msg.what=CHARGE_PAY_SUCCESS;
					mHandler.sendMessage(msg);
				}else{
					if(stringBaseResponse.getRet_code().equals("40013")||stringBaseResponse.getRet_code().equals("40010")||stringBaseResponse.getRet_code().equals("40011")){
						token(4);
					}else {
						Utils.showToast(stringBaseResponse.getRet_message());
						endLoading();
					}
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				mHandler.sendEmptyMessage(CHARGE_PAY_FAIL);
				endLoading();
			};
		});
	}

	/**
	 * Shows the option's pay fee and discount title. The currency label is visible only when a fee
	 * is present, and an empty discount title leaves the old text in place.
	 */
	public void initOption(ChargeOption data){
		if(Utils.isNotNull(data.getPay_fee())){
			mTvMoney.setText(data.getPay_fee());
			mRMB.setVisibility(View.VISIBLE);
		}else{
			mRMB.setVisibility(View.GONE);
		}
		if(Utils.isNotNull(data.getDiscount_title())){
			mTvZe.setText(data.getDiscount_title());
		}

	}


	/**
	 * Mirrors an edit box into the amount display. The discount title always comes from the last
	 * entry of mChargeList.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Detaches itself while changing text and selection so those changes do not fire
			// afterTextChanged again, then re-attaches at the end.
			mText.removeTextChangedListener(textWatcher);
			mText.setSelection(mText.getSelectionStart());
			if(mText.length()==0){
				mTvMoney.setText("");
				mRMB.setVisibility(View.GONE);
				mTvZe.setText("");
			}else{
				mRMB.setVisibility(View.VISIBLE);
				mMoney= mText.getText().toString().trim();
				mTvMoney.setText(mText.getText().toString().trim());
				mTvZe.setText(mChargeList.get(mChargeList.size()-1).getDiscount_title());
			}

			mText.addTextChangedListener(textWatcher);
		}

	};

	/**
	 * Handles the payment result. A "code" of "0" counts as success only when CommonUtil.TYPE is
	 * 8, 13, 15 or 16. A null or empty code does nothing.
	 */
	@Override
	public void onEventMainThread(EventMsg msg) {
		String resultStatus=msg.data.getString("code");
		if(Utils.isNotNull(resultStatus)){
			// On success, posts EventMsg 3 with recharge_type and, for every type except 8, the
			// fee, then calls finish with the screen that matches the type.
			if(resultStatus.equals("0")&&(CommonUtil.TYPE==13||CommonUtil.TYPE==8||CommonUtil.TYPE==15||CommonUtil.TYPE==16)){
				Intent intent = new Intent();
				intent.putExtra("fee",mTvMoney.getText().toString().trim());
				Utils.showToast("充值成功");
				if (CommonUtil.TYPE==8) {
					Bundle data = new Bundle();
					data.putInt("recharge_type",8);
					EventMsg msg1=new EventMsg(3,data);
					EventBus.getDefault().post(msg1);
					finish(ReChargeFragment.class,MyAccountFragment.class);
				}else if (CommonUtil.TYPE==13) {
					Bundle data = new Bundle();
					data.putInt("recharge_type",13);
					data.putString("fee",mTvMoney.getText().toString().trim());
					EventMsg msg1=new EventMsg(3,data);
					EventBus.getDefault().post(msg1);
					finish(ReChargeFragment.class,OrderPayFragment.class);
				}else if(CommonUtil.TYPE==15){
					Bundle data = new Bundle();
					data.putInt("recharge_type",15);
					data.putString("fee",mTvMoney.getText().toString().trim());
					EventMsg msg1=new EventMsg(3,data);
					EventBus.getDefault().post(msg1);
					finish(ReChargeFragment.class, TuanOrderPayFragment.class);
				}else if (CommonUtil.TYPE==16){
					Bundle data = new Bundle();
					data.putInt("recharge_type",16);
					data.putString("fee",mTvMoney.getText().toString().trim());
					EventMsg msg1=new EventMsg(3,data);
					EventBus.getDefault().post(msg1);
					finish(ReChargeFragment.class, MyMovieCardInfoFragment.class);
				}
				// Runs after whichever type branch matched, in every success case.
				finish(ReChargeFragment.class,ReChargeFragment.class);
			}else{
				if (CommonUtil.TYPE==13||CommonUtil.TYPE==8||CommonUtil.TYPE==15||CommonUtil.TYPE==16) {
					// Failure is reported only for the same four types. Results for other types
					// are ignored.
					Utils.showToast("支付失败");
				}
			}
		}

	}

	/**
	 * Fetches a new token with the stored passport, or the default one if none is stored. On
	 * success it replays the failed call by retry type: 1 queryCardPoint, 2 queryPoint, 3
	 * chargePay, 4 cardPay, 5 queryCharge. A failed response or network error ends loading,
	 * and nothing is replayed.
	 */
	public void token(final int type) {
		// Signs the request with a timestamp and signature from CommonUtil plus the app version
		// and device id.
		String stamp=CommonUtil.getStamp();
		String sign=CommonUtil.getSign();
		String version=DeviceUtils.getVersionName(getContext());
		String device_id=DeviceUtils.getDeviceID(getContext());
		String passort=mConfig.getPassort();
		// Builds its parameters from scratch instead of AppInterface.getParams, and sends no token
		// or token_id.
		Map<String , String> params=new HashMap<>();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("stamp", stamp);
		params.put("sign",sign);
		params.put("client_ver", version);
		params.put("device_imei", device_id);
		params.put("device_os", AppInterface.DEVICE_OS);
		if(Utils.isNotNull(passort)){
			params.put("member_passport", passort);
		}else {
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}
		SethVolleyUtils.post(AppInterface.pubInit(), params,new TypeToken<BaseResponse<RToken>>() {
		}.getType(), new Response.Listener<BaseResponse<RToken>>() {
			@Override
			public void onResponse(BaseResponse<RToken> stringBaseResponse) {
				if(stringBaseResponse.isSuccessed()){
					// Stores the new token pair in AppConfig, where the replayed call reads it
					// through mConfig.getToken and getToken_id.
					mConfig.setToken(stringBaseResponse.getData().getToken().getToken());
					mConfig.setToken_id(stringBaseResponse.getData().getToken().getToken_id());
					// A type outside 1 to 5 stores the token but replays nothing and does not end
					// loading.
					if(type==1){
						queryCardPoint();
					}else if(type==2){
						queryPoint();
					}else if(type==3){
						chargePay();
					}else if(type==4){
						cardPay();
					}else if(type==5){
						queryCharge();
					}
				}else{
					endLoading();
					Utils.showToast(stringBaseResponse.getRet_message());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				endLoading();
			}
		});
	}

}
