/*
 * Shows a bank-payment confirmation screen whose Pay and Back buttons both ask the server for the
 * current status of one order, picking the endpoint from the type passed in the arguments. A
 * successful reply reaches mHandler as a status string. Token-error codes first call token(),
 * which stores a fresh token pair in AppConfig and repeats the query. The handler turns the status
 * into a toast, a follow-up screen, an EventBus message for the recharge types, and finish calls
 * that close this screen. initData must run before any tap, since the query reads mOrderId, mType
 * and mConfig.
 */
package com.ralrilia.filmfly.film.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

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
import com.ralrilia.filmfly.film.entity.OrderToken;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.activity.MyAccountFragment;
import com.ralrilia.filmfly.my.activity.MyMovieCardInfoFragment;
import com.ralrilia.filmfly.my.activity.TicketDetailFragment;
import com.ralrilia.filmfly.my.activity.TuanTickerDetailFragment;

import de.greenrobot.event.EventBus;

import java.util.Map;

public class DialogBankPayFragment extends BaseQFragment {
	
	private String mOrderId;
	/**
	 * Decides both the query endpoint and what happens on completion: 7 and 14 are ticket orders,
	 * 16 uses the card endpoint, and every other value, such as 8, 13 or 15, uses the recharge
	 * endpoint.
	 */
	private int mType;
	private AppConfig mConfig;
	private LinearLayout mLayout;
	private Button mBtnPay,mBtnBack;
	private final int STATUS_SUCCESS= 0;
	private final int STATUS_FAIL= 1;
	private final int STATUS_ERROR= 2;
	/**
	 * Stays 0 when the fragment comes from the two-argument factory, because Bundle.getDouble
	 * returns 0.0 for a key that was never put.
	 */
	private double mPrice = 0;
	/**
	 * Each button sets this just before querying and the handler reads it later, so the most
	 * recent tap decides whether the not-paid toast is shown.
	 */
	private int mInt = 0;//0 支付按钮查询 1 返回按钮查询（不提示未获取到支付信息）
	public static BaseFragment newInsatnce(int type,String order_id){
		
		BaseFragment fragment=new DialogBankPayFragment();
		Bundle bundle=new Bundle();
		bundle.putString("order_id", order_id);
		bundle.putInt("type", type);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Use this variant where the completion event must carry a fee, as for types 13, 15 and 16.
	 */
	public static BaseFragment newInsatnce(double price,int type,String order_id){
		
		BaseFragment fragment=new DialogBankPayFragment();
		Bundle bundle=new Bundle();
		bundle.putString("order_id", order_id);
		bundle.putInt("type", type);
		bundle.putDouble("price", price);
		fragment.setArguments(bundle);
		return fragment;
	}
	

	@Override
	public int getContentViewResource() {
		return R.layout.bank_dialog_pay;
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public String getNavTitle() {
		return "";
	}

	@Override
	public void initComponent() {
		mLayout = (LinearLayout) getView().findViewById(R.id.layout);
		mBtnPay = (Button) getView().findViewById(R.id.bt_pay);
		mBtnBack = (Button) getView().findViewById(R.id.bt_back);
		
	}

	@Override
	public void initData() {
		showNavBar();
		hideBackBtn();
		// The query and the handler both depend on these values, so the arguments must hold
		// order_id and type before the fragment is shown.
		mOrderId = getArguments().getString("order_id");
		mType = getArguments().getInt("type");
		mPrice = getArguments().getDouble("price");
		mConfig = AppConfig.getAppConfig(getContext());
	}

	@Override
	public void setListener() {
		mBtnPay.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mInt = 0;
				queryOrderStatus(mType);
			}
		});
		mBtnBack.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mInt = 1;
				queryOrderStatus(mType);
			}
		});
	}
	//查询票务支付状态
		public void queryOrderStatus(int type) {
			// The token pair is read again on every call, so the repeat query issued by token()
			// sends the pair it has just saved.
			String token_id = mConfig.getToken_id();
			String token = mConfig.getToken();
			Map<String, String> params = AppInterface.getParams();
			params.put("token_id", token_id);
			params.put("token", token);
			params.put("order_id", mOrderId);
			String url = "";
			
			// For example, type 8 matches neither test and falls through to the recharge endpoint.
			if(type == 7||type ==14){
				url = AppInterface.orderSt();
			}else if(type == 16){
				url = AppInterface.cardSt();
			}
			else{//充值
				url = AppInterface.chargeSt();
			}
			mQueryRequest = SethVolleyUtils.post(url, params,
					new TypeToken<BaseResponse<OrderToken>>() {
					}.getType(), new Response.Listener<BaseResponse<OrderToken>>() {
						public void onResponse(
								BaseResponse<OrderToken> response) {
							if (response.isSuccessed()) {
								Message message = new Message();
								// The status string travels as message.obj and is cast back to
								// String in handleMessage.
								message.obj = response.getData().getStatus();
								message.what = STATUS_SUCCESS;
								mHandler.sendMessage(message);

							}else if (response.getRet_code().equals("40013")
									|| response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
								// endLoading is not called on this path, so loading stays on until
								// the repeated query answers.
								token();
							}  else {
								Utils.showToast(response.getRet_message());
								endLoading();
							}
							
						}
					}, errorListener);
		}
		public void token() {
			String time = CommonUtil.getStamp();
			String sign = CommonUtil.getSign();
			String client_ver = DeviceUtils.getVersionName(getContext());
			String device_imei = DeviceUtils.getDeviceID(getContext());
			String member_passport = mConfig.getPassort();
			Map<String, String> params = CommonUtil.getParams();
			params.put("stamp", time);
			params.put("sign", sign);
			params.put("client_ver", client_ver);
			params.put("device_imei", device_imei);
			params.put("device_os", AppInterface.DEVICE_OS);
			// With no stored passport, the shared default from AppInterface is sent instead.
			if (Utils.isNotNull(member_passport)) {
				params.put("member_passport", member_passport);
			} else {
				params.put("member_passport", AppInterface.MEMBER_PASSPORT);
			}
			SethVolleyUtils.post(AppInterface.pubInit(), params,
					new TypeToken<BaseResponse<RToken>>() {
					}.getType(),
					new Response.Listener<BaseResponse<RToken>>() {
						public void onResponse(
								BaseResponse<RToken> response) {
							if (response.isSuccessed()) {
								// Both values are saved before the re-query so that
								// queryOrderStatus reads the new pair from mConfig.
								mConfig.setToken(response.getData().getToken().getToken());
								mConfig.setToken_id(response.getData().getToken().getToken_id());
								queryOrderStatus(mType);
							} 
					
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Network failures during the refresh go to the same errorListener
							// that the status query uses.
							errorListener.onErrorResponse(error);
						}
					});
		}
		/**
		 * Created together with the fragment, so it is bound to the Looper of the thread that
		 * builds the fragment. Only messages tagged STATUS_SUCCESS are acted on.
		 */
		Handler mHandler=new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if(msg.what == STATUS_SUCCESS){
						String orderStatus = (String) msg.obj;
						// Runs before the status branches, so a status not listed below only ends
						// the loading and leaves the screen open.
						endLoading();
						// Status "0" closes this screen whichever button was tapped. Only the
						// toast depends on mInt.
						if (orderStatus.equals("0")) {
							if(mInt == 0){
								Utils.showToast("\u672a\u83b7\u53d6\u5230\u652f\u4ed8\u4fe1\u606f");
							}
							finish(DialogBankPayFragment.class, DialogBankPayFragment.class);
						} else if (orderStatus.equals("20")) {//已确认支付待出票
							Utils.showToast("\u5df2\u786e\u8ba4\u652f\u4ed8\u5f85\u51fa\u7968");
							// For status "20" only type 7 opens a follow-up screen. Type 14 and
							// the recharge types stay on this screen after the toast.
							if (mType == 7) {
								startFragment(TakeTickerFragment
										.newInstance(mOrderId));
								finish(DialogBankPayFragment.class, MainFragment.class);
								finish(DialogBankPayFragment.class, DialogBankPayFragment.class);
							} else if (mType== 14) {
								
							}
						} else if (orderStatus.equals("99")) {//完成
							// Ticket types go to their detail screens. Every other type reaches
							// the recharge branch below, but only types 8, 13, 15 and 16 post an
							// event or close screens.
							if (mType == 7) {
								Utils.showToast("\u5df2\u51fa\u7968");
								startFragment(TicketDetailFragment
										.newInstance(mOrderId));
								finish(DialogBankPayFragment.class, MainFragment.class);
								finish(DialogBankPayFragment.class, DialogBankPayFragment.class);
							} else if (mType == 14) {
								startFragment(TuanTickerDetailFragment
										.newInstance(mOrderId));
								finish(DialogBankPayFragment.class, MainFragment.class);
								finish(DialogBankPayFragment.class, DialogBankPayFragment.class);
							}else {
								Utils.showToast("\u5145\u503c\u6210\u529f");
							if (mType == 8) {
								Bundle bundle = new Bundle();
								bundle.putInt("recharge_type", 8);	// 返回码
								// Subscribers tell the recharge source apart by recharge_type.
								// Type 8 sends no fee.
								EventMsg msg2 = new EventMsg(3, bundle);
								EventBus.getDefault().post(msg2);
								
								finish(DialogBankPayFragment.class,MyAccountFragment.class);
								finish(DialogBankPayFragment.class,DialogBankPayFragment.class);
							} else if (mType == 13){
								Bundle bundle = new Bundle();
								bundle.putInt("recharge_type", 13);	// 返回码
								// The fee is the price as text, so a price of 25 is sent as
								// "25.0".
								bundle.putString("fee", ""+mPrice);
								EventMsg msg2 = new EventMsg(3, bundle);
								EventBus.getDefault().post(msg2);
								
								finish(DialogBankPayFragment.class,OrderPayFragment.class);
								finish(DialogBankPayFragment.class,DialogBankPayFragment.class);
							} else if (mType == 15){
								Bundle bundle = new Bundle();
								bundle.putInt("recharge_type", 15);	// 返回码
								bundle.putString("fee", ""+mPrice);
								EventMsg msg2 = new EventMsg(3, bundle);
								EventBus.getDefault().post(msg2);
								
								finish(DialogBankPayFragment.class,TuanOrderPayFragment.class);
								finish(DialogBankPayFragment.class,DialogBankPayFragment.class);
							
							} else if (mType == 16){
								Bundle bundle = new Bundle();
								bundle.putInt("recharge_type", 16);	// 返回码
								bundle.putString("fee", ""+mPrice);
								// Unlike types 8, 13 and 15, this branch runs the finish calls
								// before it posts the event.
								finish(DialogBankPayFragment.class,MyMovieCardInfoFragment.class);
								finish(DialogBankPayFragment.class,DialogBankPayFragment.class);
								
								
								EventMsg msg2 = new EventMsg(3, bundle);
								EventBus.getDefault().post(msg2);
								
							}}
						} else if (orderStatus.equals("10")) {
							// For status "10" the screen stays open, so the user can tap again to
							// re-query once the payment is confirmed.
							Utils.showToast("\u5df2\u5c1d\u8bd5\u652f\u4ed8\uff0c\u5f85\u7b2c\u4e09\u65b9\u786e\u8ba4");
						} 
				}
				// Returning false reports that this callback has not fully handled the message.
				return false;
			}
		});

}
