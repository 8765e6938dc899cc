/*
 * Runs the refund-request screen for one order, in two modes chosen by the type argument: 0 for
 * ordinary orders and 1 for group-buy orders. initData sends a preview request for the chosen
 * mode. Its result goes through mHandler, which refills the content, method and reason lists (and
 * pins, for type 1) that the list adapters display. Taps record selections in the adapters' static
 * isSelected maps, and the submit button checks them, asks for confirmation and posts a signed
 * apply request. A response carrying return code 40013, 40010 or 40011 calls token(n), which
 * stores a fresh token pair in AppConfig and re-sends the request that n identifies.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.com.dordaren.base.activity.BaseFragment;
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
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.adapter.BackOrderInfoAdapter;
import com.ralrilia.filmfly.my.adapter.BackOrderPayAdapter;
import com.ralrilia.filmfly.my.adapter.BackOrderWhyAdapter;
import com.ralrilia.filmfly.my.adapter.PinDetailAdapter;
import com.ralrilia.filmfly.my.entity.Content;
import com.ralrilia.filmfly.my.entity.Method;
import com.ralrilia.filmfly.my.entity.OrderToken;
import com.ralrilia.filmfly.my.entity.Pins;
import com.ralrilia.filmfly.my.entity.Reason;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class BackOrderFragment extends BaseQFragment {
	private MyListView mLlCodeInfo; // 团购码信息
	private MyListView mLlBackorderInfo; // 详细信息
	private MyListView mLlBackorderPay; // 退款方式
	private MyListView mLlBackorderWhy; // 退购原因
	private Button mBtBackticket; // 我申请退款
	private LinearLayout mLlTuan;
	private LinearLayout mTuiLayout;

	private AppConfig mConfig;
	private String mOrderId;  // 订单id
	/**
	 * Empty means no refund method is chosen. The pay-list click handler sets it to the tapped
	 * method's id, or back to empty on deselect.
	 */
	private String mMethodId = ""; // 退款方式id
	/**
	 * Comma-joined ids of the ticked reasons, built by getReasonId when the submit button is
	 * pressed.
	 */
	private String mReasonId; // 退款原因id
	/**
	 * Comma-joined ids of the ticked group-buy codes, built by getCodeId and sent as pin_id.
	 */
	private String mCodeId; // 团购id
	private int mType; // 区分非团购订单和团购订单的退款 0：非团购退款 1：团购退款

	/**
	 * These lists are handed to the adapters in initData and later only cleared and refilled in
	 * place, so the adapters keep seeing the current data without being rebuilt.
	 */
	private List<Content> mContentList;
	private List<Method> mMethodList;
	private List<Reason> mReasonList;
	private List<Pins> mPinsList;
	private BackOrderInfoAdapter mInfoAdapter;
	private BackOrderPayAdapter mPayAdapter;
	private BackOrderWhyAdapter mWhyAdapter;
	private PinDetailAdapter mPinDetailAdapter;

	/**
	 * Message codes for mHandler. The REFUND_* codes report on the preview requests, APPLY_FAIL
	 * and APPLY_SUCCESS on refundApply, and TUAN_APPLY_SUCCESS on refund1Apply.
	 */
	private final int REFUND_SUCCESS = 0;
	private final int REFUND_FAIL = 1;
	private final int REFUND_ERROR = 2;
	private final int APPLY_SUCCESS = 3;
	private final int APPLY_FAIL = 4;
	private final int APPLY_ERROR = 5;
	private final int TUAN_APPLY_SUCCESS = 6;

	/**
	 * Packs the order id and mode into the arguments that initData reads back under the same keys
	 * "order_id" and "type".
	 */
	public static BaseFragment newInstance(String orderId, int type) {
		BaseFragment fragment = new BackOrderFragment();
		Bundle bundle = new Bundle();
		bundle.putString("order_id", orderId);
		bundle.putInt("type", type);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public String getNavTitle() {
		return "申请退款";
	}

	@Override
	public int getContentViewResource() {
		return R.layout.back_order_fragment;
	}

	@Override
	public void initComponent() {
		// Uses getView(), so it can only find these widgets once the fragment's layout has been
		// inflated.
		mLlTuan = (LinearLayout) getView().findViewById(R.id.ll_tuan);

		mLlCodeInfo = (MyListView) getView().findViewById(R.id.ll_code_info);
		mLlBackorderInfo = (MyListView) getView().findViewById(
				R.id.ll_backorder_info);
		mLlBackorderPay = (MyListView) getView().findViewById(
				R.id.ll_backorder_pay);
		mLlBackorderWhy = (MyListView) getView().findViewById(
				R.id.ll_backorder_why);

		mBtBackticket = (Button) getView().findViewById(R.id.bt_backticket);
		mTuiLayout = (LinearLayout) getView().findViewById(R.id.tuihuai_layout);
	}

	@Override
	public void initData() {
		showNavBar();

		mConfig = AppConfig.getAppConfig(getContext());
		mOrderId = getArguments().getString("order_id");
		mType = getArguments().getInt("type");

		mContentList = new ArrayList<>();
		mMethodList = new ArrayList<>();
		mReasonList = new ArrayList<>();

		// Each adapter wraps the matching list field itself, which is why the handler mutates
		// these lists instead of replacing them.
		mInfoAdapter = new BackOrderInfoAdapter(getContext(), mContentList);
		mPayAdapter = new BackOrderPayAdapter(getContext(), mMethodList);
		mWhyAdapter = new BackOrderWhyAdapter(getContext(), mReasonList);
		mLlBackorderInfo.setAdapter(mInfoAdapter);
		mLlBackorderPay.setAdapter(mPayAdapter);
		mLlBackorderWhy.setAdapter(mWhyAdapter);

		// Any type other than 0 or 1 sends no preview request, so the lists stay empty.
		if (mType == 0) {
			mLlTuan.setVisibility(View.GONE);
			refundPre();
		} else if (mType == 1) {
			// The pin list and its adapter are created only in group-buy mode. The handler touches
			// them only when mType is 1, and getCodeId is reached only from the mType 1 submit
			// branch.
			mPinsList = new ArrayList<>();
			mPinDetailAdapter = new PinDetailAdapter(getContext(), mPinsList);
			mLlTuan.setVisibility(View.VISIBLE);
			mLlCodeInfo.setAdapter(mPinDetailAdapter);
			refund1Pre();
		}
	}

	/**
	 * 非团购订单的退款APi
	 */
	public void refundPre() {
		// Starts the loading indicator. Every outcome ends it: the handler does so for success,
		// failure and error, and the token refresh path either re-enters here or ends it on a
		// network error.
		startLoading();

		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();

		// Begins from the shared parameter map supplied by AppInterface.getParams and adds the
		// stored token pair and the order id.
		Map<String, String> params = AppInterface.getParams();
		params.put("token", token);
		params.put("token_id", token_id);
		params.put("order_id", mOrderId);
		// Gson parses the reply into BaseResponse<OrderToken> using the anonymous TypeToken
		// subclass, which keeps the generic type at runtime.
		mQueryRequest = SethVolleyUtils.post(AppInterface.refundPre(), params,
				new TypeToken<BaseResponse<OrderToken>>() {
				}.getType(),
				new Response.Listener<BaseResponse<OrderToken>>() {
					@Override
					public void onResponse(BaseResponse<OrderToken> response) {
						if (response.isSuccessed()) {
							Message msg = new Message();
							msg.obj = response.getData();
							msg.what = REFUND_SUCCESS;
							mHandler.sendMessage(msg);
						} else {
							// These three return codes start a token refresh. token(1) re-runs
							// refundPre once a new token is stored, so the screen needs no reload.
							if (response.getRet_code().equals("40013")
									|| response.getRet_code().equals("40010")
									|| response.getRet_code().equals("40011")) {
								token(1);
							} else {
								Message msg = new Message();
								msg.obj = response.getRet_message();
								msg.what = REFUND_FAIL;
								mHandler.sendMessage(msg);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network error only ends loading and shows the user no message.
						mHandler.sendEmptyMessage(REFUND_ERROR);
					}
				});
	}

	/**
	 * 团购订单的退款API
	 */
	public void refund1Pre() {
		// Same flow as refundPre but with the group-buy preview endpoint. A token refresh here
		// passes 2, so refund1Pre is the call that gets retried.
		startLoading();

		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();

		Map<String, String> params = AppInterface.getParams();
		params.put("token", token);
		params.put("token_id", token_id);
		params.put("order_id", mOrderId);
		mQueryRequest = SethVolleyUtils.post(AppInterface.refund1Pre(), params,
				new TypeToken<BaseResponse<OrderToken>>() {
				}.getType(),
				new Response.Listener<BaseResponse<OrderToken>>() {
					@Override
					public void onResponse(BaseResponse<OrderToken> response) {
						if (response.isSuccessed()) {
							Message msg = new Message();
							msg.obj = response.getData();
							msg.what = REFUND_SUCCESS;
							mHandler.sendMessage(msg);
						} else {
							if (response.getRet_code().equals("40013")
									|| response.getRet_code().equals("40010")
									|| response.getRet_code().equals("40011")) {
								token(2);
							} else {
								Message msg = new Message();
								msg.obj = response.getRet_message();
								msg.what = REFUND_FAIL;
								mHandler.sendMessage(msg);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mHandler.sendEmptyMessage(REFUND_ERROR);
					}
				});
	}

	@Override
	public void setListener() {
		// Makes the method list single-choice. For example, with methods A and B, tapping B clears
		// A, marks B and sets mMethodId to B's id; tapping B again unmarks it and resets mMethodId
		// to "".
		mLlBackorderPay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				for (int i = 0; i < mMethodList.size(); i++) {
					if (i != position) {
						// isSelected is reached through the adapter class, so it is a static map
						// keyed by row position and is shared by every instance of that adapter.
						BackOrderPayAdapter.isSelected.put(i, false);
					}
				}
				if (BackOrderPayAdapter.isSelected.get(position)) {
					BackOrderPayAdapter.isSelected.put(position, false);
					mMethodId = "";
				} else {
					BackOrderPayAdapter.isSelected.put(position, true);
					mMethodId = mMethodList.get(position).getId();
				}
				mPayAdapter.notifyDataSetChanged();
			}
		});

		// Reasons can be ticked in any combination; each tap just flips that row's flag, and the
		// ids are collected only at submit.
		mLlBackorderWhy.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				if (BackOrderWhyAdapter.isSelected.get(position)) {
					BackOrderWhyAdapter.isSelected.put(position, false);
				} else {
					BackOrderWhyAdapter.isSelected.put(position, true);
				}
				mWhyAdapter.notifyDataSetChanged();
			}
		});

		// Group-buy codes toggle the same way as reasons and are read by getCodeId at submit.
		mLlCodeInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				if (PinDetailAdapter.isSelected.get(position)) {
					PinDetailAdapter.isSelected.put(position, false);
				} else {
					PinDetailAdapter.isSelected.put(position, true);
				}
				mPinDetailAdapter.notifyDataSetChanged();
			}
		});

		mBtBackticket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A method is required only when the server offered some. With an empty method
				// list the empty mMethodId passes and is sent as is.
				if (mMethodList.size() != 0 && Utils.isNull(mMethodId)) {
					Utils.showToast("请选择一个退还方式");
					return;
				}
				mReasonId = getReasonId();

				if (Utils.isNull(mReasonId)) {
					Utils.showToast("请选择退还原因!");
					return;
				}

				// Type 0 goes straight to confirmation. Type 1 first requires at least one ticked
				// code, and the request is only sent from the dialog's confirm button.
				if (mType == 0) {
					new AlertDialog(getContext())
							.builder()
							.setMsg("确定要申请退款吗？")
							.setPositiveButton("确定", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									refundApply();
								}
							}).setNegativeButton("取消", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							}).show();
				} else if (mType == 1) {
					mCodeId = getCodeId();
					if (Utils.isNull(mCodeId)) {
						Utils.showToast("请选择至少一张团购券");
						return;
					}
					new AlertDialog(getContext())
							.builder()
							.setMsg("确定要申请退款吗？")
							.setPositiveButton("确定", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									refund1Apply();
								}
							}).setNegativeButton("取消", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							}).show();
				}
			}
		});
	}

	/**
	 * 查看所有被点击的reasonid
	 */
	public String getReasonId() {
		// Walks every row and appends the id of each ticked reason followed by a comma, then cuts
		// the last comma. For example, ticked rows 0 and 2 with ids "3" and "7" build "3,7," and
		// return "3,7". With nothing ticked it returns an empty string, which the submit check
		// rejects.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mWhyAdapter.getCount(); i++) {
			if (mWhyAdapter.isSelected.get(i)) {
				sb.append(mReasonList.get(i).getId());
				sb.append(",");
			}
		}
		String str = sb.toString();
		if (Utils.isNotNull(str)) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

	/**
	 * 查看所有被点击的codeid
	 */
	public String getCodeId() {
		// Works the same way as getReasonId over the filtered pin list, so row positions line up
		// with mPinsList only because the handler built that list in display order.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mPinDetailAdapter.getCount(); i++) {
			if (mPinDetailAdapter.isSelected.get(i)) {
				sb.append(mPinsList.get(i).getId());
				sb.append(",");
			}
		}
		String str = sb.toString();
		if (Utils.isNotNull(str)) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

	/**
	 * 非团购订单退款申请
	 */
	public void refundApply() {
		// Sent through FinalHttp rather than Volley, and the reply is handled as raw JSON text
		// instead of a typed BaseResponse.
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();

		FinalHttp fh = new FinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("token", token);
		params.put("token_id", token_id);
		params.put("order_id", mOrderId);
		params.put("method_id", mMethodId);
		params.put("reason_id", mReasonId);
		// sign1 is computed from the URL parameters gathered so far, so it must be the last entry:
		// anything added after it would not be covered by the signature.
		params.put("noncestr", CommonUtil.getRandomString());
		params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
		fh.post(AppInterface.refundApply(), params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t, Object... values) {
				super.onSuccess(t, values);
				// Only a non-empty body that parses as JSON reaches the handler. Loading is ended
				// here in every case because the APPLY_SUCCESS handling does not end it.
				if ((t != null) && (!"".equals(t.toString()))) {
					String dataString = new String(t.toString());
					try {
						JSONObject jsonObject = new JSONObject(dataString);
						Message msg = new Message();
						msg.obj = jsonObject;
						msg.what = APPLY_SUCCESS;
						mHandler.sendMessage(msg);
					} catch (Exception e) {

					}
				}
				endLoading();
			}

			@Override
			public void onFailure(Exception error, Object... strMsg) {
				super.onFailure(error, strMsg);
				// Any transport failure shows only a generic failure toast through APPLY_FAIL.
				mHandler.sendEmptyMessage(APPLY_FAIL);
				endLoading();
			}
		});
	}

	/**
	 * 团购订单退款申请
	 */
	public void refund1Apply() {
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();

		FinalHttp fh = new FinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("token", token);
		params.put("token_id", token_id);
		params.put("order_id", mOrderId);
		params.put("method_id", mMethodId);
		params.put("reason_id", mReasonId);
		// Carries the comma-joined code ids from getCodeId alongside the same fields that
		// refundApply sends, before the signature is computed.
		params.put("pin_id", mCodeId);
		params.put("noncestr", CommonUtil.getRandomString());
		params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));

		// The parsed reply is posted as TUAN_APPLY_SUCCESS so the handler can finish the screen
		// differently from the ordinary-order path.
		fh.post(AppInterface.refundApply(), params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t, Object... values) {
				super.onSuccess(t, values);
				if ((t != null) && (!"".equals(t.toString()))) {
					String dataString = new String(t.toString());
					try {
						JSONObject jsonObject = new JSONObject(dataString);
						Message msg = new Message();
						msg.obj = jsonObject;
						msg.what = TUAN_APPLY_SUCCESS;
						mHandler.sendMessage(msg);
					} catch (Exception e) {
					}
				}
				endLoading();
			}

			@Override
			public void onFailure(Exception error, Object... strMsg) {
				super.onFailure(error, strMsg);

				mHandler.sendEmptyMessage(APPLY_FAIL);
				endLoading();
			}
		});
	}

	/**
	 * 获取token
	 */
	public void token(final int type) {
		// Builds the init request from app and device details. member_passport falls back to
		// AppInterface.MEMBER_PASSPORT when no passport is stored.
		String stamp = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String client_ver = DeviceUtils.getVersionName(getContext());
		String device_imei = DeviceUtils.getDeviceID(getContext());
		String member_passport = mConfig.getPassort();

		Map<String, String> pub_init = new HashMap<String, String>();
		pub_init.put("app_key", AppInterface.APP_KEY);
		pub_init.put("stamp", stamp);
		pub_init.put("sign", sign);
		pub_init.put("client_ver", client_ver);
		pub_init.put("device_imei", device_imei);
		pub_init.put("device_os", AppInterface.DEVICE_OS);
		if (Utils.isNotNull(member_passport)) {
			pub_init.put("member_passport", member_passport);
		} else {
			pub_init.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}

		SethVolleyUtils.post(AppInterface.pubInit(), pub_init,
				new TypeToken<BaseResponse<RToken>>() {
				}.getType(),
				new Response.Listener<BaseResponse<RToken>>() {
					@Override
					public void onResponse(BaseResponse<RToken> response) {
						// Saves the new token and token_id first, so the retried call reads them
						// from mConfig. Type 1 retries refundPre, 2 retries refund1Pre, 3 retries
						// refundApply and 4 retries refund1Apply; any other value only stores the
						// token.
						if (response.isSuccessed()) {
							mConfig.setToken(response.getData().getToken()
									.getToken());
							mConfig.setToken_id(response.getData().getToken()
									.getToken_id());
							if (type == 1) {
								refundPre();
							} else if (type == 2) {
								refund1Pre();
							} else if (type == 3) {
								refundApply();
							} else if (type == 4) {
								refund1Apply();
							}
						} else {
							// A rejected init is reported through REFUND_FAIL even when an apply
							// request triggered it, and that path shows the server message and
							// ends loading.
							Message msg = new Message();
							msg.obj = response.getRet_message();
							msg.what = REFUND_FAIL;
							mHandler.sendMessage(msg);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error no retry is made: the user gets a toast and loading
						// stops.
						Utils.showToast("网络请求失败");
						endLoading();
					}
				});
	}

	/**
	 * new Handler(Callback) binds to the Looper of the thread that constructs the fragment. That
	 * lets the network callbacks hand results to the thread that owns the views.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case REFUND_SUCCESS:
					OrderToken orderToken = (OrderToken) msg.obj;
					// The lists are cleared before refilling so that a repeated preview, such as
					// one re-run after a token refresh, does not duplicate rows.
					mContentList.clear();
					mMethodList.clear();
					mReasonList.clear();

					List<Content> contentList = orderToken.getContent();
					List<Method> methodList = orderToken.getMethod();
					List<Reason> reasonList = orderToken.getReason();
					mContentList.addAll(contentList);
					mMethodList.addAll(methodList);
					mReasonList.addAll(reasonList);
					// Hides the refund-method section when the server sends no methods, which
					// matches the submit check that skips method validation in that case.
					if (mMethodList == null || mMethodList.size() == 0) {
						mTuiLayout.setVisibility(View.GONE);
					} else {
						mTuiLayout.setVisibility(View.VISIBLE);
					}
					// Only pins whose st is "1" or "30" are kept, so the code list shows a
					// filtered subset and positions refer to this filtered list.
					if (mType == 1) {
						mPinsList.clear();
						List<Pins> pinsList = orderToken.getPins();
						for (Pins pins : pinsList) {
							if (pins.getSt().equals("1")
									|| pins.getSt().equals("30")) {
								mPinsList.add(pins);
							}
						}
						mPinDetailAdapter.initBoolean();
						mPinDetailAdapter.notifyDataSetChanged();
					}

					// The adapters' initBoolean runs only after the lists hold the new data and
					// before the views are refreshed.
					mPayAdapter.initBoolean();
					mWhyAdapter.initBoolean();

					mInfoAdapter.notifyDataSetChanged();
					mPayAdapter.notifyDataSetChanged();
					mWhyAdapter.notifyDataSetChanged();

					endLoading();
					break;
				case REFUND_FAIL:
					Utils.showToast((String) msg.obj);
					endLoading();
					break;
				case REFUND_ERROR:
					endLoading();
					break;
				case APPLY_SUCCESS:
					JSONObject jsonObject = (JSONObject) msg.obj;
					try {
						// A ret_code of "0" means success. For type 0 this screen is finished and
						// BackTicketingFragment is opened for the same order with an empty second
						// argument.
						if (jsonObject.getString("ret_code").equals("0")) {
							Utils.showToast("退款申请成功");
							if (mType == 0) {
								finish(BackOrderFragment.class,
										BackOrderFragment.class);
								startFragment(BackTicketingFragment
										.newInstance(mOrderId, "", mType));
							} else if (mType == 1) {
								startFragment(BackOrderFragment.newInstance(
										mOrderId, mType));
								finish(BackOrderFragment.class,
										MainFragment.class);
							}
						} else {
							// The same three token codes re-run refundApply through token(3) with
							// the mMethodId and mReasonId already chosen.
							if (jsonObject.getString("ret_code").equals("40013")
									|| jsonObject.getString("ret_code").equals(
									"40010")
									|| jsonObject.getString("ret_code").equals(
									"40011")) {
								token(3);
							} else {
								Utils.showToast(jsonObject
										.getString("ret_message"));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case APPLY_FAIL:
					// Shows a toast only, because the failing request's own callback has already
					// ended loading.
					Utils.showToast("退款申请失败");
					break;
				case TUAN_APPLY_SUCCESS:
					JSONObject jsonObject1 = (JSONObject) msg.obj;
					try {
						// On success this calls finish with this class and MyOrderFragment; on the
						// three token codes, token(4) re-sends refund1Apply with the current
						// selections.
						if (jsonObject1.getString("ret_code").equals("0")) {
							Utils.showToast("退款申请成功");
							finish(BackOrderFragment.class, MyOrderFragment.class);
						} else {
							if (jsonObject1.getString("ret_code")
									.equals("40013")
									|| jsonObject1.getString("ret_code").equals(
									"40010")
									|| jsonObject1.getString("ret_code").equals(
									"40011")) {
								token(4);
							} else {
								Utils.showToast(jsonObject1
										.getString("ret_message"));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
			// Returning false lets the Handler go on to its own handleMessage, which does nothing
			// for a plain Handler.
			return false;
		}
	});
}
