/*
 * Shows the details of one ticket order. newInstance stores the order id in the fragment
 * arguments, and initData reads the saved user coordinates before calling queryOrderGet, which
 * posts to the order endpoint. The Volley callbacks pass their outcome to mHandler, which fills
 * the views through initSource or shows a toast, and then ends the loading state. When the server
 * answers with one of three listed codes, token() fetches a new token, saves it in AppConfig and
 * runs queryOrderGet again. The click listeners open the refund screen, the cinema screen or a
 * phone dialog, and they read mOrder.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.ralrilia.filmfly.film.activity.CinemaFilmDetailDetailFragment;
import com.ralrilia.filmfly.my.entity.Foods;
import com.ralrilia.filmfly.my.entity.Order;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class TicketDetailFragment extends BaseQFragment {
	private TextView mTvName;
	private TextView mTvDate;
	private TextView mTvShop;
	private TextView mTvRoom;
	private TextView mTvSeat;
	private TextView mTvSale;
	private TextView mTvOrderno;
	private TextView mBtBackOrder;
	private TextView mTvPhone;
	private TextView mTvCode;
	private TextView mTvHowTo;
	private TextView mTvCinemaName;
	private TextView mTvCinemaAddress;
	private TextView mTvDistance;
	private TextView mTvPhoneFw;
	private TextView mTvNum;
	private LinearLayout mLlShop;
	private LinearLayout mLlPhoneFw;
	private LinearLayout mLl;
	private ImageView mTvImageCode;
	private String mOrderId;
	/**
	 * The message codes passed from the request callbacks to mHandler; ORDER_GET_ERROR has no case
	 * of its own, so handling it only ends loading.
	 */
	private final int ORDER_GET_SUCCESS = 3;
	private final int ORDER_GET_FAIL = 4;
	private final int ORDER_GET_ERROR = 5;
	private final int QR_WIDTH = 800;
	private final int QR_HEIGHT = 800;
	/**
	 * Set only when mHandler handles an ORDER_GET_SUCCESS message; until then it stays null.
	 */
	private Order mOrder;
	private PhoneDialog mPhoneDialog;
	/**
	 * The user position read from the "city" preferences; each falls back to 0 when nothing was
	 * saved.
	 */
	private double mLat;
	private double mLng;
	private ImageView mMovieIcon;
	private FinalBitmap fb;
	private BitmapDisplayConfig config;
	private ImageView mIvPhone;
	private AppConfig mConfig;

	/**
	 * The order id travels through the arguments Bundle, and initData reads it back under the same
	 * "order_id" key.
	 */
	public static BaseFragment newInstance(String orderId) {
		TicketDetailFragment fragment = new TicketDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString("order_id", orderId);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void initComponent() {
		mTvName = (TextView) getView().findViewById(R.id.tv_name);
		mTvNum = (TextView) getView().findViewById(R.id.tv_num);
		mMovieIcon = (ImageView) getView().findViewById(R.id.movie_icon);
		mTvDate = (TextView) getView().findViewById(R.id.tv_date);
		mTvShop = (TextView) getView().findViewById(R.id.tv_shop);
		mTvRoom = (TextView) getView().findViewById(R.id.tv_room);
		mTvSeat = (TextView) getView().findViewById(R.id.tv_seat);
		mTvSale = (TextView) getView().findViewById(R.id.tv_sale);
		mTvOrderno = (TextView) getView().findViewById(R.id.tv_orderno);
		mBtBackOrder = (TextView) getView().findViewById(R.id.bt_back_order);
		mTvPhone = (TextView) getView().findViewById(R.id.tv_phone);
		mTvCode = (TextView) getView().findViewById(R.id.tv_code);
		mTvHowTo = (TextView) getView().findViewById(R.id.tv_how_to);
		mTvCinemaName = (TextView) getView().findViewById(R.id.tv_cinema_name);
		mTvCinemaAddress = (TextView) getView().findViewById(
				R.id.tv_cinema_address);
		mTvDistance = (TextView) getView().findViewById(R.id.tv_distance);
		mTvPhoneFw = (TextView) getView().findViewById(R.id.tv_phone_fw);
		mLlShop = (LinearLayout) getView().findViewById(R.id.ll_shop);
		mLlPhoneFw = (LinearLayout) getView().findViewById(R.id.ll_phone_fw);
		mTvImageCode = (ImageView) getView().findViewById(R.id.tv_image_code);
		mIvPhone = (ImageView) getView().findViewById(R.id.iv_phone);
		mLl = (LinearLayout) getView().findViewById(R.id.ll);
	}

	@Override
	public void initData() {
		// The order of steps matters: mConfig must exist before queryOrderGet reads the token, and
		// initImage must build fb and config before initSource displays the cover.
		showNavBar();
		mConfig = AppConfig.getAppConfig(getContext());
		initImage();

		SharedPreferences cityShare = getContext().getSharedPreferences("city",
				Context.MODE_PRIVATE);

		// The values are stored as floats and widened to double here.
		mLng = cityShare.getFloat("lng", 0);
		mLat = cityShare.getFloat("lat", 0);

		mOrderId = getArguments().getString("order_id");

		queryOrderGet();
	}

	public void queryOrderGet() {

		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();

		Map<String, String> params = AppInterface.getParams();
		params.put("token", token);
		params.put("token_id", token_id);
		params.put("order_id", mOrderId);
		Type type = new TypeToken<BaseResponse<Order>>() {
		}.getType();
		// The request is kept in mQueryRequest. Its listeners only post messages, so all view
		// updates happen in mHandler.
		mQueryRequest = SethVolleyUtils.post(AppInterface.orderGet(), params,
				type, new Response.Listener<BaseResponse<Order>>() {

					@Override
					public void onResponse(BaseResponse<Order> response) {
						if (response.isSuccessed()) {
							Message msg = new Message();
							msg.obj = response.getData();
							msg.what = ORDER_GET_SUCCESS;
							mHandler.sendMessage(msg);
						} else {
							// For these three codes no toast appears and loading stays on, because
							// token() retries the query, which calls startLoading again and later
							// posts its own message.
							if (response.getRet_code().equals("40013")||response.getRet_code().equals("40010")||response.getRet_code().equals("40011")) {
								token();
							}else {
								Message msg = new Message();
								msg.obj = response.getRet_message();
								msg.what = ORDER_GET_FAIL;
								mHandler.sendMessage(msg);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						mHandler.sendEmptyMessage(ORDER_GET_ERROR);
					}
				});
	}

	/**
	 * Each message ends with endLoading, whatever its code. Returning false lets the Handler's own
	 * handleMessage run after this callback.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case ORDER_GET_SUCCESS:
				mOrder = (Order) msg.obj;
				initSource();
				break;
			case ORDER_GET_FAIL:
				String message = (String) msg.obj;
				Utils.showToast(message);
				break;
			default:
				break;
			}
			endLoading();
			return false;
		}
	});

	private void initSource() {
		if (mOrder != null) {
			mTvName.setText(mOrder.getMovie_title());
			// The ticket count is the size of the seat list, so two seats give "2张".
			mTvNum.setText(mOrder.getSeats().size() + "张");
			fb.display(mMovieIcon, mOrder.getMovie_cover(), config);
			mTvDate.setText(mOrder.getPlan_date());
			mTvShop.setText(mOrder.getCinema_name());
			StringBuffer sb = new StringBuffer();
			for (String item : mOrder.getSeats()) {
				sb.append(item).append("|");
			}
			// The check removes the trailing "|" separator: seats "A1" and "A2" build "A1|A2|" and
			// then become "A1|A2". An empty list leaves the buffer empty and the check is skipped.
			if (sb.length() > 1) {
				sb.deleteCharAt(sb.length() - 1);
			}
			mTvRoom.setText(mOrder.getHall_name() + " " + sb.toString());
			StringBuffer sb1 = new StringBuffer();

			// Each entry of getTcert goes on its own line, and the last newline is removed in the
			// same way as the seat separator.
			for (String item : mOrder.getTcert()) {
				sb1.append(item).append("\n");
			}
			if (sb1.length() > 1) {
				sb1.deleteCharAt(sb1.length() - 1);
			}
			mTvOrderno.setText(sb1.toString());
			// When the food list is null the sale line is hidden. Otherwise each item is written
			// as "title X amount" followed by three spaces, for example "Cola X 2   ".
			if (mOrder.getFoods() != null) {
				mTvSale.setVisibility(View.VISIBLE);
				StringBuffer sb2 = new StringBuffer();
				for (Foods foods : mOrder.getFoods()) {
					sb2.append(foods.getFood_title()).append(" X ").append(foods.getFood_amount()).append("   ");
				}
				mTvSale.setText(sb2.toString());
			} else {
				mTvSale.setVisibility(View.GONE);
			}

			mTvPhone.setText("手机号：" + mOrder.getMobile());
			mTvHowTo.setText(mOrder.getHow_to());
			mTvCinemaName.setText(mOrder.getCinema_name());
			mTvCinemaAddress.setText(mOrder.getCinema_addr());
			// Distance is shown only when the order has both cinema coordinates; otherwise
			// mTvDistance keeps the text from the layout. The strings are parsed with
			// Float.valueOf, and the user side uses the saved preference values, which may be 0.
			if (mOrder.getCinema_lat() != null && mOrder.getCinema_lng() != null) {
				com.baidu.mapapi.model.LatLng myLng = new com.baidu.mapapi.model.LatLng(
						mLat, mLng);
				com.baidu.mapapi.model.LatLng shopLng = new com.baidu.mapapi.model.LatLng(
						Float.valueOf(mOrder.getCinema_lat()),
						Float.valueOf(mOrder.getCinema_lng()));
				mTvDistance
						.setText(CommonUtil.getDistance(myLng, shopLng) + "km");
			}
			mTvPhoneFw.setText(mOrder.getApp_service_number());

			// Only the exact value "1" shows the refund button; any other value hides it.
			if (mOrder.getCan_refund().equals("1")) {
				mBtBackOrder.setVisibility(View.VISIBLE);
			} else {
				mBtBackOrder.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the shared loader and display settings used for the movie cover in initSource.
	 */
	public void initImage() {
		fb = FinalBitmap.create(getContext());
		config = new BitmapDisplayConfig();
		config.setAnimation(new Animation() {
		});
		config.setAnimationType(0);

		// The cover bitmap is sized as a square half the screen width, so a screen 1080 pixels
		// wide gives 540 by 540.
		int width = getContext().getResources().getDisplayMetrics().widthPixels / 2;
		width = (int) Math.floor(width);
		config.setBitmapHeight(width);
		config.setBitmapWidth(width);
	}

	@Override
	public void setListener() {
		mBtBackOrder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the refund screen for the same order id, passing 0 as the second argument.
				startFragment(BackOrderFragment.newInstance(mOrderId, 0));
			}
		});

		mLlShop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads mOrder directly, so the click relies on the order having loaded.
				startFragment(CinemaFilmDetailDetailFragment
						.newInstance(mOrder.getCinema_id()));
			}
		});

		mIvPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog opens only when Utils.isNotNull accepts the cinema phone number.
				if (Utils.isNotNull(mOrder.getCinema_tel())) {
					mPhoneDialog = new PhoneDialog(TicketDetailFragment.this, mOrder.getCinema_tel());
					mPhoneDialog.show();
				}
			}
		});

		mLlPhoneFw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check uses the order's service number, but the dialog dials the trimmed text
				// of mTvPhoneFw, which initSource filled from that same value.
				if (Utils.isNotNull(mOrder.getApp_service_number())) {
					mPhoneDialog = new PhoneDialog(TicketDetailFragment.this,
							mTvPhoneFw.getText().toString().trim());
					mPhoneDialog.show();
				}
			}
		});
	}

	/**
	 * Requests a new token from the init endpoint. It is called only from queryOrderGet when the
	 * order request returns one of the listed codes.
	 */
	public void token() {
		String stamp = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String client_ver = DeviceUtils.getVersionName(getContext());
		String device_imei = DeviceUtils.getDeviceID(getContext());
		String mMember_passport = mConfig.getPassort();

		Map<String, String> params = new HashMap<String, String>();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("stamp", stamp);
		params.put("sign", sign);
		params.put("client_ver", client_ver);
		params.put("device_imei", device_imei);
		params.put("device_os", AppInterface.DEVICE_OS);
		// When no passport is saved in mConfig, the request uses the default passport from
		// AppInterface.
		if (Utils.isNotNull(mMember_passport)) {
			params.put("member_passport", mMember_passport);
		} else {
			params.put("member_passport",
					AppInterface.MEMBER_PASSPORT);
		}

		Type type = new TypeToken<BaseResponse<RToken>>() {
		}.getType();
		SethVolleyUtils.post(AppInterface.pubInit(), params, type,
				new Response.Listener<BaseResponse<RToken>>() {
					@Override
					public void onResponse(BaseResponse<RToken> response) {
						if (response.isSuccessed()) {
							// Both values are stored before the retry, because queryOrderGet reads
							// the token and token_id from mConfig.
							mConfig.setToken(response.getData().getToken().getToken());
							mConfig.setToken_id(response.getData().getToken().getToken_id());
							queryOrderGet();
						} else {
							// A failed refresh reuses ORDER_GET_FAIL, so the server message
							// appears as a toast and loading ends.
							Message msg = new Message();
							msg.obj = response.getRet_message();
							msg.what = ORDER_GET_FAIL;
							mHandler.sendMessage(msg);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						mHandler.sendEmptyMessage(ORDER_GET_ERROR);
					}
				});

	}

	@Override
	public int getContentViewResource() {
		// This layout must contain every view id that initComponent looks up.
		return R.layout.ticket_detail_fragment;
	}

	@Override
	public String getNavTitle() {
		return "选座票详情";
	}
}
