/*
 * Loads one order by the id passed to newInstance and fills a detail page with its cinema, title,
 * expiry, packages, upgrades, cinemas, detail rows and code rows. initData builds each list and
 * its adapter, then calls queryTuanOrder, whose network callbacks hand results to mHandler so the
 * views are filled by initSource on the handler's thread. Status "-1" makes the handler poll again
 * every 5 seconds, up to 20 times. The error codes 40013, 40010 and 40011 make token() fetch a new
 * token pair and repeat the query.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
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
import com.ralrilia.filmfly.base.dialog.PhoneDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.film.activity.TuanAllCinemaFragment;
import com.ralrilia.filmfly.film.adapter.FootviewAdapter;
import com.ralrilia.filmfly.film.adapter.TuanSaleAdapter;
import com.ralrilia.filmfly.film.adapter.TuanUpgradeAdapter;
import com.ralrilia.filmfly.film.entity.BaseCinema;
import com.ralrilia.filmfly.film.entity.Details;
import com.ralrilia.filmfly.film.entity.TuanToken;
import com.ralrilia.filmfly.my.adapter.DetailAdapter;
import com.ralrilia.filmfly.my.adapter.PinAdapter;
import com.ralrilia.filmfly.my.entity.Pins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

/**团购券码详情*/
public class TuanTickerDetailFragment extends BaseQFragment {
	private ImageView mIvIcon;
	private BitmapDisplayConfig config;
	private TextView mTvCinameName,mTvName,mTvTime,mTvIntro,mTvOrderno,mTvSale,mTvPhone,mMore;
	private MyListView mCodeListView,mSaleListView,mUpdateListView,mDetailListView,mCinemaListView;
	private TextView mBtBackOrder;
	private List<com.ralrilia.filmfly.film.entity.Package> mPackageList;
	private TuanSaleAdapter mTuanSaleAdapter;
	private TuanUpgradeAdapter mTuanUpgradeAdapter;
	private FootviewAdapter mCinemaAdapter;
	private DetailAdapter mDetailAdapter;
	private List<Pins> mPinsList;
	private PinAdapter mPinsAdapter;
	private List<Details> mDetailsList;
	private LinearLayout mLlPhone;
	 private List<BaseCinema> mCinemaList,mOtherCinema;
	private List<com.ralrilia.filmfly.film.entity.Upgrade> mUpgradeList;
	private String mOrderId;
	
	private  FinalBitmap fb;
	

	private LinearLayout mBigLl;

	private TuanToken mToken;

	private PhoneDialog mPhoneDialog;

	/**
	 * Stores the order id under "order_id", which initData reads back, so this factory is the way
	 * to supply the order.
	 */
	public static BaseFragment newInstance(String order_id) {
		BaseFragment fragment=new TuanTickerDetailFragment();
		Bundle b=new Bundle();
		b.putString("order_id", order_id);
		fragment.setArguments(b);
		return fragment;
	}
	public TuanTickerDetailFragment(){
		
	}
	
	/**
	 * 获取内容布局
	 * 
	 */
	@Override
	public int getContentViewResource() {
		return R.layout.tuan_order_item;
	}

	@Override
	public String getNavTitle() {
		return "团购订单详情";
	}

	@Override
	public void initComponent() {
		mIvIcon=(ImageView) getView().findViewById(R.id.iv_icon);
		mTvCinameName=(TextView) getView().findViewById(R.id.tv_ciname_name);
		mTvName=(TextView) getView().findViewById(R.id.tv_name);
		mTvTime=(TextView) getView().findViewById(R.id.tv_time);
		mTvIntro=(TextView) getView().findViewById(R.id.tv_intro);
		mTvSale=(TextView) getView().findViewById(R.id.tv_sale);
		mTvOrderno=(TextView) getView().findViewById(R.id.tv_orderno);
		mBtBackOrder=(TextView) getView().findViewById(R.id.bt_back_order);
		mCodeListView=(MyListView) getView().findViewById(R.id.code_listview);
		mSaleListView=(MyListView) getView().findViewById(R.id.sale_listview);
		mUpdateListView=(MyListView) getView().findViewById(R.id.update_listview);
		mDetailListView=(MyListView) getView().findViewById(R.id.detail_listview);
		mCinemaListView=(MyListView) getView().findViewById(R.id.cinema_listview);
		mBigLl=(LinearLayout) getView().findViewById(R.id.big_ll);
		mLlPhone=(LinearLayout) getView().findViewById(R.id.ll_phone);
		mTvPhone=(TextView) getView().findViewById(R.id.tv_phone);
		mMore=(TextView) getView().findViewById(R.id.more);
	}
	
	/** 电影图片 */
	private void initImage() {
		fb = FinalBitmap.create(getContext());
		config = new BitmapDisplayConfig();
		config.setAnimation(new Animation(){});
		config.setAnimationType(0);// 设置加载动画
		// Half the screen width in pixels is used for both bitmap sides, so a 1080-pixel-wide
		// screen gives a 540×540 image.
		int w=(int) Math.floor(getResources().getDisplayMetrics().widthPixels / 2);
		config.setBitmapHeight(w);
		config.setBitmapWidth(w);
	}
	private AppConfig mConfig;
	@Override
	public void initData() {
		showNavBar();
		mConfig = AppConfig.getAppConfig(getContext());
		initImage();
		// Each adapter below wraps a list that initSource later clears and refills in place, so
		// the lists must exist before the first response arrives.
		mOrderId = getArguments().getString("order_id");
		mPackageList = new ArrayList<com.ralrilia.filmfly.film.entity.Package>();
		mUpgradeList=new ArrayList<com.ralrilia.filmfly.film.entity.Upgrade>();
		mCinemaList = new ArrayList<BaseCinema>();
		mOtherCinema=new ArrayList<BaseCinema>();
		mTuanSaleAdapter = new TuanSaleAdapter(getContext(), mPackageList);
		mSaleListView.setAdapter(mTuanSaleAdapter);
		mTuanUpgradeAdapter=new TuanUpgradeAdapter(getContext(),mUpgradeList);
		mUpdateListView.setAdapter(mTuanUpgradeAdapter);
		mCinemaAdapter = new FootviewAdapter(this,mCinemaListView);
		mCinemaListView.setAdapter(mCinemaAdapter);
		mDetailsList = new ArrayList<Details>();
		mDetailAdapter = new DetailAdapter(getContext(), mDetailsList);
		mDetailListView.setAdapter(mDetailAdapter);
		mPinsList = new ArrayList<Pins>();
		mPinsAdapter = new PinAdapter(this, mPinsList, mOrderId);
		mCodeListView.setAdapter(mPinsAdapter);
		queryTuanOrder();
	}

	@Override
	public void setListener() {
		mBtBackOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In status "-1" the button re-runs the query instead of opening the refund page;
				// this relies on mToken having been set by a successful response.
				if(mToken.getStatus().equals("-1")){
					queryTuanOrder();
				}else{
					startFragment(BackOrderFragment.newInstance(mOrderId, 1));
				}
			}
		});
		mLlPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is given the number currently shown in mTvPhone, trimmed, which
				// initSource fills from the app service number.
				mPhoneDialog = new PhoneDialog(
						TuanTickerDetailFragment.this,
						mTvPhone.getText().toString().trim());
				mPhoneDialog.show();
			}
		});
		
		mBigLl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mOtherCinema is still the empty list from initData unless a response with more
				// than three cinemas has arrived.
				startFragment(TuanAllCinemaFragment.newInstance(mOtherCinema));
			}
		});
	}
	
	/**
	 * Sends the stored token, token_id and order id; the request is kept in mQueryRequest, and
	 * each outcome is turned into a handler message.
	 */
	public void queryTuanOrder() {
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		Map<String, String> params = AppInterface.getParams();
		params.put("token", token);
		params.put("token_id", token_id);
		params.put("order_id", mOrderId);
		mQueryRequest = SethVolleyUtils.post(AppInterface.tuanOrder(), params,
				new TypeToken<BaseResponse<TuanToken>>() {
				}.getType(),
				new Response.Listener<BaseResponse<TuanToken>>() {

					@Override
					public void onResponse(BaseResponse<TuanToken> result) {
						// A success passes the TuanToken as the message object, so view updates
						// happen in handleMessage rather than in the network callback.
						if (result.isSuccessed()) {
							Message m=new Message();
							m.obj=result.getData();
							m.what=ORDER_TUAN_SUCCESS;
							mHandler.sendMessage(m);
						} else if (result.getRet_code().equals("40013")
								|| result.getRet_code().equals("40010")
								|| result.getRet_code().equals("40011")) {
							// These three return codes trigger a token refresh, and the refresh
							// repeats this query, so no failure toast is shown for them.
							token();
						} else {
							Message m=new Message();
							m.obj=result.getRet_message();
							m.what=ORDER_TUAN_FAIL;
							mHandler.sendMessage(m);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError e) {
						mHandler.sendEmptyMessage(ORDER_TUAN_ERROR);
					}
				});
	}
	/**
	 * Message codes for mHandler; ORDER_TUAN_ERROR has no case of its own and only reaches the
	 * endLoading call.
	 */
	private final int ORDER_TUAN_SUCCESS=0;
	private final int ORDER_TUAN_FAIL=1;
	private final int ORDER_TUAN_ERROR=2;
	private final int ORDER_TUAN_RETRY=3;
	/**
	 * Counts the retry polls scheduled over the fragment's lifetime; it is never reset, so at most
	 * 20 are scheduled.
	 */
	private int count=0;
	
	Handler mHandler=new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case ORDER_TUAN_SUCCESS:
				// Each success replaces mToken, which the button listener and initSource both
				// read.
				mToken=(TuanToken) msg.obj;
				if(mToken.getStatus().equals("-1")){
					try {
						// 超过重试次数后不再刷新页面
						if(count>=20){
							break;
						}
						Utils.showToast("团购券码生成中.....");
						count++;
						// With the 5000 ms delay and the 20 limit, polling lasts roughly 100
						// seconds; the page is still filled from the current response just below.
						mHandler.sendEmptyMessageDelayed(ORDER_TUAN_RETRY, 5000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				initSource();
				break;
			case ORDER_TUAN_FAIL:
				Utils.showToast((String) msg.obj);
				break;
			case ORDER_TUAN_RETRY:
				queryTuanOrder();
				break;
            default:
            	break;
			}
			endLoading();
			return false;
		}
	});

	@Override
	public void onDestroy() {
		// Drops any pending delayed retry so that no query is sent after the fragment is
		// destroyed.
		mHandler.removeMessages(ORDER_TUAN_RETRY);
		super.onDestroy();
	}
	
	public void initSource(){
		if(mToken!=null){
			if(Utils.isNotNull(mToken.getLogo())){
				fb.display(mIvIcon,mToken.getLogo(),config);
			}
			mTvCinameName.setText(mToken.getCinema_name());
			mTvName.setText(mToken.getTitle());
			mTvTime.setText(mToken.getExpired());
			mTvIntro.setText("团购券"+mToken.getAmount()+"份");
			mTvOrderno.setText("订单号:"+mToken.getOut_trade_no());
			mTvPhone.setText(mToken.getApp_service_number());
			
			// The refund button is shown only in status "1", labelled with status_txt when it has
			// a value and with a default label otherwise.
			if(mToken.getStatus().equals("1")){
				mBtBackOrder.setText((Utils.isNotNull(mToken.getStatus_txt())?mToken.getStatus_txt():"申请退款"));
				mBtBackOrder.setVisibility(View.VISIBLE);
			}else{
				mBtBackOrder.setVisibility(View.GONE);
			}
			mPackageList.clear();
			// The server lists are copied into new lists before being added, so the adapters'
			// lists stay separate objects from the token's own lists.
			ArrayList<com.ralrilia.filmfly.film.entity.Package> byUse1 = new ArrayList<com.ralrilia.filmfly.film.entity.Package>(mToken.getPackages());
			mPackageList.addAll(byUse1);
			mTuanSaleAdapter.notifyDataSetChanged();
			mUpgradeList.clear();
			ArrayList<com.ralrilia.filmfly.film.entity.Upgrade> list2 = new ArrayList<com.ralrilia.filmfly.film.entity.Upgrade>(mToken.getUpgrade());
			mUpgradeList.addAll(list2);
			mTuanUpgradeAdapter.notifyDataSetChanged();
			
			
			mCinemaList.clear();
			ArrayList<BaseCinema> list3 = new ArrayList<BaseCinema>(mToken.getCinemas());
			mCinemaList.addAll(list3);
			int size = mCinemaList.size();
			// Up to three cinemas hide the "more" row; with five, the row shows and counts 5 - 1 =
			// 4 others.
			if(size<=1){
				mBigLl.setVisibility(View.GONE);
			}else if(size>1&&size<=3){
				mBigLl.setVisibility(View.GONE);
			}
			else{
				// Only this branch sets mOtherCinema, the list that the click on mBigLl opens.
				mOtherCinema=mToken.getCinemas();
				mBigLl.setVisibility(View.VISIBLE);
				mMore.setText("查看其它"+(size-1)+"家影院");
			}
			// The cinema adapter receives its list through setAdapterData, while the other lists
			// are refreshed with notifyDataSetChanged.
			mCinemaAdapter.setAdapterData(mCinemaList);
		}
		mDetailsList.clear();
		List<Details> list4 = mToken.getDetails();
		mDetailsList.addAll(list4);
		mDetailAdapter.notifyDataSetChanged();
		mPinsList.clear();
		if (mToken.getStatus().equals("-1")) {
			// While codes are still being produced, blank Pins fill the list up to the ordered
			// amount: an amount of "3" with no pins yields three empty rows. If the counts already
			// match, the list stays empty.
			if (Integer.valueOf(mToken.getAmount())!= mToken.getPins().size()) {
				for (int i = 0; i < Integer.valueOf(mToken.getAmount()); i++) {
					Pins pins = new Pins();
					mPinsList.add(pins);
				}
			}
		} else {
			List<Pins> list = mToken.getPins();
			mPinsList.addAll(list);
			
		}
		mPinsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds a signed init request with the stored passport, or the default passport when none is
	 * stored.
	 */
	public void token() {
		String stamp = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String version = DeviceUtils.getVersionName(getContext());
		String devId = DeviceUtils.getDeviceID(getContext());
		String passort = mConfig.getPassort();
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("stamp", stamp);
		params.put("sign", sign);
		params.put("client_ver", version);
		params.put("device_imei", devId);
		params.put("device_os", AppInterface.DEVICE_OS);
		if (Utils.isNotNull(passort))
			params.put("member_passport", passort);
		else
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);
		SethVolleyUtils.post(AppInterface.pubInit(), params,
				new TypeToken<BaseResponse<RToken>>() {
				}.getType(),
				new Response.Listener<BaseResponse<RToken>>() {

					@Override
					public void onResponse(BaseResponse<RToken> result) {
						// Only a successful token refresh stores the new pair and retries the
						// order query; a failed one ends the loading.
						if (result.isSuccessed()) {
							// The new token and token_id are written to AppConfig before the
							// retry, because queryTuanOrder reads them from there.
							mConfig.setToken(result.getData().getToken()
									.getToken());
							mConfig.setToken_id(result.getData().getToken()
									.getToken_id());
							queryTuanOrder();
						} else {
							// A failed refresh only sends ORDER_TUAN_ERROR, which ends the loading
							// without a message.
							mHandler.sendEmptyMessage(ORDER_TUAN_ERROR);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						mHandler.sendEmptyMessage(ORDER_TUAN_ERROR);
					}
				});
	}
	

	
}
