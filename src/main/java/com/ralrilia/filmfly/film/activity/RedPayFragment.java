/*
 * Lists the user's red packets (coupons) from couponAvailable, adds a new one by PIN through
 * couponApply, and on the submit-order page lets the user pick one to pay with. initData reads the
 * arguments, builds the adapter and calls queryRed. The network callbacks post Messages to
 * mHandler, which fills mCouponList and calls initView. A token-expired code sends control to
 * token(), which stores a new token and repeats the failed request. Selection state lives in the
 * static RedPayAdapter.isSelected map, indexed like mCouponList. calutor reads that map, and the
 * confirm button returns the result with code 3000.
 */
package com.ralrilia.filmfly.film.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.ILoadingLayout;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshListView;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.film.adapter.RedPayAdapter;
import com.ralrilia.filmfly.film.entity.Coupon;
import com.ralrilia.filmfly.film.entity.CouponToken;
import com.ralrilia.filmfly.my.activity.AddRedFragment;
import com.ralrilia.filmfly.my.activity.UserAgreement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class RedPayFragment extends BaseQFragment {
	private LinearLayout mBtnBack;
	private EditText mEtAdd;
	private Button mBtAdd;
	private LinearLayout mLlNo;
	private PullToRefreshListView mListView;
	private LinearLayout mLlUse;
	private TextView mTvNum;
	private TextView mTvMoney;
	private Button mBtSure;
	private double mPrice;
	private List<Coupon> mCouponList;
	private AppConfig mConfig;
	private RedPayAdapter mRedPayAdapter;
	/**
	 * Only the value 7 enables choosing a coupon in the list; any other type leaves item clicks
	 * without effect.
	 */
	private int mType;// 7:提交订单页面 0：是我的钱包页面
	private final int COUPON_SUCCESS = 0;
	private final int COUPON_FAIL = 1;
	private final int ADD_COUPON_SUCCESS = 2;
	private final int ADD_COUPON_FAIL = 3;
	/**
	 * Id of the chosen coupon. It starts from the "id" argument, becomes empty when the selection
	 * is cleared, and is returned on confirm.
	 */
	private String coupon_id = "";
	/**
	 * Shown in mTvNum: 1 while a coupon is selected, 0 after it is deselected.
	 */
	private int num;
	private String mMovieId;
	/**
	 * Page sent to couponAvailable. When it is 1, the handler replaces the list instead of
	 * appending to it.
	 */
	private int mPage = 1;
	private LinearLayout mAddLayout;
	/**
	 * Kept so that token(2) can resend the same PIN after refreshing an expired token.
	 */
	String mPin;
	private TextView mBind;
	private TextView mRule;

	/**
	 * The two-argument overload below leaves "type" and "movie_id" out of the bundle. initData
	 * then reads 0 from getInt and null from getString, giving the wallet behaviour.
	 */
	public static BaseFragment newInstance(double price, String id, String movieId, int type) {
		BaseFragment fragment = new RedPayFragment();
		Bundle bundle = new Bundle();
		bundle.putDouble("price", price);
		bundle.putString("id", id);
		bundle.putString("movie_id", movieId);
		bundle.putInt("type", type);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static BaseFragment newInstance(double price, String id) {
		BaseFragment fragment = new RedPayFragment();
		Bundle bundle = new Bundle();
		bundle.putDouble("price", price);
		bundle.putString("id", id);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void initComponent() {
		mBtnBack = (LinearLayout) this.getView().findViewById(R.id.btn_back);
		mEtAdd = (EditText) this.getView().findViewById(R.id.et_add);
		mBtAdd = (Button) this.getView().findViewById(R.id.bt_add);
		mLlNo = (LinearLayout) this.getView().findViewById(R.id.ll_no);
		mListView = (PullToRefreshListView) this.getView().findViewById(R.id.lv_redbao);
		mLlUse = (LinearLayout) this.getView().findViewById(R.id.ll_use);
		mTvNum = (TextView) this.getView().findViewById(R.id.tv_num);
		mTvMoney = (TextView) this.getView().findViewById(R.id.tv_money);
		mBtSure = (Button) this.getView().findViewById(R.id.bt_sure);
		mAddLayout = (LinearLayout) this.getView().findViewById(R.id.add_card_layout);
		mBind = (TextView) this.getView().findViewById(R.id.bind_btn);
		mRule = (TextView) this.getView().findViewById(R.id.rule);

	}

	@Override
	public void initData() {
		mConfig = AppConfig.getAppConfig(getContext());
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		setPullToRefreshLable();
		mPrice = getArguments().getDouble("price");
		coupon_id = getArguments().getString("id");
		mType = getArguments().getInt("type");// 7:提交订单页面 0：是我的钱包页面
		mMovieId = getArguments().getString("movie_id");
		mCouponList = new ArrayList<Coupon>();
		mRedPayAdapter = new RedPayAdapter(this, mCouponList, mType);
		mRedPayAdapter.setMovieId(mMovieId);
		mListView.setAdapter(mRedPayAdapter);
		// The summary bar starts visible only when a coupon id was passed in. Tapping an item on
		// the order page reveals it later.
		if (Utils.isNotNull(coupon_id)) {
			mLlUse.setVisibility(View.VISIBLE);
		} else {
			mLlUse.setVisibility(View.GONE);
		}
		queryRed();
	}

	/**
	 * 设置下拉框上拉更多显示文字
	 */
	private void setPullToRefreshLable() {

		ILoadingLayout startLabels = mListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新中...");// 刷新时
		startLabels.setReleaseLabel("释放即可刷新");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载更多");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("拼命加载中...");// 刷新时
		endLabels.setReleaseLabel("释放即可加载更多");
	}

	/**
	 * Posts token, token_id and mPage to couponAvailable. On success the list goes to mHandler as
	 * COUPON_SUCCESS. A transport error sends COUPON_FAIL, and both paths end the loading
	 * indicator.
	 */
	public void queryRed() {
		startLoading();
		final String token = mConfig.getToken();
		final String token_id = mConfig.getToken_id();
		Map<String, String> params = AppInterface.getParams();
		params.put("token_id", token_id);
		params.put("token", token);
		params.put("page", mPage + "");
		mQueryRequest = SethVolleyUtils.post(AppInterface.couponAvailable(), params, new TypeToken<BaseResponse<CouponToken>>() {
		}.getType(), new Response.Listener<BaseResponse<CouponToken>>() {

			@Override
			public void onResponse(BaseResponse<CouponToken> response) {
				
				if (response.isSuccessed()) {
					
					Message message = new Message();
					message.obj = response.getData().getList();
					message.what = COUPON_SUCCESS;
					mHandler.sendMessage(message);
					
				} else {
					
					// Codes 40013, 40010 and 40011 are treated as an expired token: token(1)
					// fetches a new one and then calls queryRed again. Any other failure code just
					// toasts the server message.
					if (response.getRet_code().equals("40013")
							|| response.getRet_code().equals("40010")
							|| response.getRet_code().equals("40011")) {
						token(1);
					} else {
						Utils.showToast(response.getRet_message());
					}
				}
				endLoading();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mHandler.sendEmptyMessage(COUPON_FAIL);
				endLoading();
			}
		});
	}

	@Override
	public void setListener() {
		mRule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(UserAgreement.newInstance(3));
			}
		});
		mBind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragmentForResult(AddRedFragment.newInstance(), 2000);
			}
		});
		mBtAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank PIN, after trimming, is rejected before any request is sent.
				if (Utils.isNull(mEtAdd.getText().toString().trim())) {
					Utils.showToast("请输入红包密码!");
					return;
				}
				CommonUtil.hide(getContext(), mBtAdd);
				mPin = mEtAdd.getText().toString().trim();
				postCoupon(mPin);
			}
		});

		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishFragment();
			}
		});
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down stamps the last-update label and resets mPage to 1, so the reload
				// replaces the list instead of appending to it.
				String lable = StringUtils.getDateTime();
				refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + lable);
				// 当在PULL_FROM_START状态下释放Mode.PULL_FROM_START
				// Mode.BOTH才会执行下面
				mPage = 1;
				queryRed();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
				queryRed();
			}
		});

		mBtSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Confirming needs a loaded, non-empty list, even when no coupon is selected.
				if (mCouponList.size() == 0) {
					Utils.showToast("目前没有可支付的红包");
					return;
				}

				Intent intent = new Intent();
				// Returns result 3000 with three strings: the amount shown in mTvMoney (already
				// capped by calutor), the chosen id (empty when nothing is selected) and the list
				// size.
				intent.putExtra("price", mTvMoney.getText().toString().trim());
				intent.putExtra("id", coupon_id);
				intent.putExtra("size", "" + mCouponList.size());
				finishFragment(3000, intent);
			}
		});

		mAddLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Request 2000. onFragmentResult reloads the list when the add screen finishes
				// with result 9000.
				startFragmentForResult(AddRedFragment.newInstance(), 2000);
			}

		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
				if (mType == 7) {
					if (mLlUse.getVisibility() == View.GONE) {
						mLlUse.setVisibility(View.VISIBLE);
					}
					// The PullToRefreshListView header row occupies position 0, so i - 1 indexes
					// mCouponList. Tapping a coupon whose isOnClick() is true changes nothing.
					if (mCouponList.get(i - 1).isOnClick()) {
						return;
					}
					// Single selection: every other entry is cleared first, then the tapped one is
					// toggled. Example: with index 0 selected, tapping row 2 clears index 0, sets
					// index 1, sets num to 1 and makes coupon_id the id of index 1.
					for (int j = 0; j < mCouponList.size(); j++) {
						if (j != i - 1) {
							RedPayAdapter.isSelected.put(j, false);
						}
					}
					// Tapping the selected coupon again deselects it. coupon_id is emptied, and
					// calutor then sums nothing and shows 0.0.
					if (RedPayAdapter.isSelected.get(i - 1)) {
						RedPayAdapter.isSelected.put(i - 1, false);
						coupon_id = "";
						num = 0;
						mTvNum.setText(num + "");
						calutor(num, i - 1);
					} else {
						RedPayAdapter.isSelected.put(i - 1, true);
						num = 1;
						mTvNum.setText(num + "");
						calutor(num, i - 1);
						coupon_id = mCouponList.get(i - 1).getId();
					}
					mRedPayAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public int getContentViewResource() {
		return R.layout.red_pay_fragment;
	}

	@Override
	public String getNavTitle() {
		return "红包支付";
	}

	/**
	 * Sends the PIN to couponApply through FinalHttp rather than Volley. noncestr is added before
	 * sign1, and sign1 is computed over the parameters already put. Any field added after that
	 * point would not be covered by the signature.
	 */
	public void postCoupon(String pin) {
		startLoading();
		FinalHttp http = new FinalHttp();
		AjaxParams params = new AjaxParams();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("token", token);
		params.put("token_id", token_id);
		params.put("pin", pin);
		params.put("noncestr", CommonUtil.getRandomString());
		params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
		http.post(AppInterface.couponApply(), params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object object, Object... objects) {
				super.onSuccess(object, objects);
				// A non-empty body is parsed as JSON and handed to mHandler, and a body that does
				// not parse sends ADD_COUPON_FAIL. An empty body posts nothing but still ends
				// loading.
				if (!"".equals(object.toString()) && object != null) {
					String json = new String(object.toString());
					try {
						JSONObject jsonObject = new JSONObject(json);
						Message message = new Message();
						message.obj = jsonObject;
						message.what = ADD_COUPON_SUCCESS;
						mHandler.sendMessage(message);
					} catch (Exception e) {
						mHandler.sendEmptyMessage(ADD_COUPON_FAIL);
					}
				}
				endLoading();
			}

			@Override
			public void onFailure(Exception t, Object... objects) {
				super.onFailure(t, objects);
				mHandler.sendEmptyMessage(ADD_COUPON_FAIL);
				endLoading();
			}

		});
	}

	/**
	 * Runs after each successful load and switches between the empty view and the list. It resets
	 * the selection flags through initBoolean, then re-selects coupon_id if the new list contains
	 * it, so a chosen coupon stays selected across reloads.
	 */
	public void initView() {
		if (mCouponList != null && mCouponList.size() != 0) {
			mLlNo.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAddLayout.setVisibility(View.VISIBLE);

			mRedPayAdapter.initBoolean();
			if (Utils.isNotNull(coupon_id)) {
				// When the id is not in the loaded list, indexOfCoupon returns -1 and nothing is selected,
				// leaving the summary as it was.
				int position = indexOfCoupon(coupon_id, mCouponList);
				if (position > -1) {
					RedPayAdapter.isSelected.put(position, true);
					num = 1;
					mTvNum.setText(num + "");
					calutor(num, position);
				}
			}
		} else {
			mLlNo.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mAddLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 选择红包，计算红包面值
	 * 
	 * @param num
	 */
	public void calutor(int num, int m) {
		double money = 0d;
		for (int i = 0; i < mCouponList.size(); i++) {
			if (RedPayAdapter.isSelected.get(i)) {
				money += Double.valueOf(mCouponList.get(i).getVal());
			}
		}
		double price = mPrice;
		boolean flag = CommonUtil.MethodDoub(money, price);// 红包的面值是否大于订单总额
		if (flag) {
			mTvMoney.setText("" + price);
		} else {
			mTvMoney.setText("" + money);
		}
	}

	/**
	 * 查找优惠券的下标
	 * 
	 * @param coupon_id
	 * @param list
	 * @return
	 */
	public int indexOfCoupon(String coupon_id, List<Coupon> list) {
		// A null list yields -1. coupon_id must not be null or the equals call throws, which is
		// why initView checks it first.
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (coupon_id.equals(list.get(i).getId())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Applies the results posted by the network callbacks to the list and views. Returning false
	 * lets Handler also run its own handleMessage, which does nothing for a plain Handler.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case COUPON_SUCCESS:
				// Page 1 replaces the current contents; any other page appends to them.
				if (mPage == 1) {
					mCouponList.clear();
				}
				List<Coupon> list = (List<Coupon>) msg.obj;
				mCouponList.addAll(list);
				initView();
				mRedPayAdapter.notifyDataSetChanged();
				endLoading();
				mListView.onRefreshComplete();
				break;
			case ADD_COUPON_SUCCESS:
				JSONObject jsonObject = (JSONObject) msg.obj;
				try {
					// ret_code "0" clears the PIN field and reloads the list so the new coupon
					// appears. The expired-token codes go to token(2), which resends mPin.
					if (jsonObject.getString("ret_code").equals("0")) {
						Utils.showToast("添加红包成功");
						mEtAdd.setText("");
						queryRed();
					} else if (jsonObject.getString("ret_code").equals("40013")
							|| jsonObject.getString("ret_code").equals("40010")
							|| jsonObject.getString("ret_code").equals("40011")) {
						token(2);
					} else {
						Utils.showToast(jsonObject.getString("ret_message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case ADD_COUPON_FAIL:
				Utils.showToast("添加红包失败");
				break;
			}
			return false;
		}
	});

	@Override
	public void onFragmentResult(int requestCode, int requestResult, Intent intent) {
		super.onFragmentResult(requestCode, requestResult, intent);
		// 9000 is the result that the add-coupon screen (request 2000) finishes with when the list
		// should be reloaded.
		if (requestResult == 9000) {
			queryRed();
		}
	}

	/**
	 * 重新获取token
	 */
	public void token(final int type) {
		String stamp = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String client_ver = DeviceUtils.getVersionName(getContext());
		String imei = DeviceUtils.getDeviceID(getContext());
		String passort = mConfig.getPassort();
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("stamp", stamp);
		params.put("sign", sign);
		params.put("client_ver", client_ver);
		params.put("device_imei", imei);
		params.put("device_os", AppInterface.DEVICE_OS);
		if (Utils.isNotNull(passort)) {
			params.put("member_passport", passort);
		} else {
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}
		SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>() {
		}.getType(), new Response.Listener<BaseResponse<RToken>>() {

			@Override
			public void onResponse(BaseResponse<RToken> response) {
				if (response.isSuccessed()) {
					mConfig.setToken(response.getData().getToken().getToken());
					mConfig.setToken_id(response.getData().getToken().getToken_id());
					if (type == 1) {
						queryRed();
					} else if (type == 2) {
						postCoupon(mPin);
					}
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
	}
}
