/*
 * Shows the signed-in user's coupon list in a pull-to-refresh list and lets the user redeem a code
 * with an MD5-hashed password. List queries go through SethVolleyUtils and redemption goes through
 * FinalHttp. Both post their results as Messages to mHandler, which updates mQuanList, the adapter
 * and the empty or non-empty layout. Ret codes 40010, 40011 and 40013 call token(), which fetches
 * a new token, stores it in mConfig and then repeats the failed call. mPage, mCode and mPwd are
 * shared fields, so a repeated call uses whatever values they hold when the new token arrives.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.ILoadingLayout;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.PullToRefreshListView;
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
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.base.widget.SethButton;
import com.ralrilia.filmfly.film.adapter.QuanPayAdapter;
import com.ralrilia.filmfly.film.entity.Quan;
import com.ralrilia.filmfly.film.entity.QuanToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class MyQuanFragment extends BaseQFragment {

	private SethButton mBtAdd;
	private PullToRefreshListView mListView;
	private TextView mTvNum, mTvMoney;
	private Button mBtSure;
	private EditText mEtAdd;
	private EditText mEtPwd;
	private LinearLayout mLlNo, mLlUse, mAddLayout;
	private LinearLayout mBack;
	private TextView mTitle;
	private QuanPayAdapter mQuanAdapter;
	private List<Quan> mQuanList;
	private TextView mHelp;
	private AppConfig mConfig;
	private LinearLayout ll_unquan;
	private TextView mBindText;

	private String mQuanId;
	private String mCode;
	private String mPwd;

	/**
	 * These four values are the msg.what codes that the network callbacks send to mHandler.
	 */
	private final int QUAN_SUCCESS = 0;
	private final int QUAN_FAIL = 1;
	private final int ADD_QUAN_SUCCESS = 2;
	private final int ADD_QUAN_FAIL = 3;
	private double mPrice;
	/**
	 * The page number sent with each query; when it is 1, QUAN_SUCCESS clears the list before
	 * appending, so any other page adds to the rows already shown.
	 */
	private int mPage = 1;
	private TextView mZxing;
	private int num;
	private TextView mRule;
	
	public static BaseFragment newInstance() {
		BaseFragment fragment = new MyQuanFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * initData and setListener dereference these fields, so they depend on this lookup having run
	 * first against an inflated view.
	 */
	@Override
	public void initComponent() {
		mEtAdd = (EditText) getView().findViewById(R.id.et_add);
		mEtPwd = (EditText) getView().findViewById(R.id.et_pwd);
		mBtAdd = (SethButton) getView().findViewById(R.id.bt_add);
		mLlNo = (LinearLayout) getView().findViewById(R.id.ll_no);
		mBindText = (TextView) getView().findViewById(R.id.bind_btn);
		mListView = (PullToRefreshListView) getView().findViewById(R.id.lv_card);
		mLlUse = (LinearLayout) getView().findViewById(R.id.ll_use);
		mTvNum = (TextView) getView().findViewById(R.id.tv_num);
		mTvMoney = (TextView) getView().findViewById(R.id.tv_money);
		mBtSure = (Button) getView().findViewById(R.id.bt_sure);

		mBack = (LinearLayout) getView().findViewById(R.id.btn_back);
		mTitle = (TextView) getView().findViewById(R.id.title);
		mHelp = (TextView) getView().findViewById(R.id.add);
		mZxing = (TextView) getView().findViewById(R.id.add_zxing);
		mAddLayout = (LinearLayout) getView().findViewById(R.id.add_quan_layout);
		mRule = (TextView) getView().findViewById(R.id.rule);
		ll_unquan = (LinearLayout) getView().findViewById(R.id.ll_unquan);
	}

	/**
	 * The proxy for (true, false) labels the pull-down header, and the proxy for (false, true)
	 * labels the pull-up footer.
	 */
	private void setPullToRefreshLable() {
		ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(true, false);
		endLabels.setPullLabel("下拉刷新");
		endLabels.setRefreshingLabel("正在刷新中...");
		endLabels.setReleaseLabel("释放即可刷新");

		ILoadingLayout endLabels1 = mListView.getLoadingLayoutProxy(false, true);
		endLabels1.setPullLabel("上拉加载更多");
		endLabels1.setRefreshingLabel("拼命加载中...");
		endLabels1.setReleaseLabel("释放即可加载更多");
	}

	@Override
	public void initData() {
		mConfig = AppConfig.getAppConfig(getContext());
		mBtAdd.addEditText(mEtAdd);
		mLlUse.setVisibility(View.GONE);
		// While this mode holds, pulling is off and the refresh listeners set in setListener do
		// not fire.
		mListView.setMode(Mode.DISABLED);
		setPullToRefreshLable();

		mQuanList = new ArrayList<>();
		// The adapter is given mQuanList itself, so the handler edits that list in place and then
		// calls notifyDataSetChanged.
		mQuanAdapter = new QuanPayAdapter(MyQuanFragment.this, mQuanList, 8, 0.0);

		mListView.setAdapter(mQuanAdapter);

		queryQuan();
	}

	/**
	 * Sends token, token_id and page. A success posts QUAN_SUCCESS carrying the data.
	 * Token-related ret codes go to token(1). Any other failure shows the server message and stops
	 * the loading state here.
	 */
	public void queryQuan() {
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		Map<String, String> params = AppInterface.getParams();
		params.put("token_id", token_id);
		params.put("token", token);
		params.put("page", mPage + "");

		Type type = new TypeToken<BaseResponse<QuanToken>>() {
		}.getType();
		mQueryRequest = SethVolleyUtils.post(AppInterface.quanMine(), params, type,
				new Response.Listener<BaseResponse<QuanToken>>() {
					@Override
					public void onResponse(BaseResponse<QuanToken> response) {
						if (response.isSuccessed()) {
							Message msg = new Message();
							msg.obj = response.getData();
							msg.what = QUAN_SUCCESS;
							mHandler.sendMessage(msg);
						} else {
							if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010")
									|| response.getRet_code().equals("40011")) {
								// Loading is not ended on this path; token(1) either repeats
								// queryQuan or ends the loading itself.
								token(1);
							} else {
								Utils.showToast(response.getRet_message());
								endLoading();
								mListView.onRefreshComplete();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The QUAN_FAIL case does nothing in the handler, so the loading indicator
						// and refresh state are cleared here.
						mHandler.sendEmptyMessage(QUAN_FAIL);
						endLoading();
						mListView.onRefreshComplete();
					}
				});
	}

	/**
	 * Returning false only passes the message on to the plain Handler's own handleMessage, which
	 * does nothing, so all handling happens in this callback.
	 */
	Handler mHandler = new Handler(new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case QUAN_SUCCESS:
				// Example: the list holds 5 coupons and page 1 returns 3, so the list ends with 3;
				// on page 2 the same reply would give 8.
				if(mPage == 1){
					mQuanList.clear();
				}
				QuanToken quantoken = (QuanToken) msg.obj;
				List<Quan> response = quantoken.getList();

				mQuanList.addAll(response);
				  // The unavailable value is compared as a string: "0" hides the unusable-coupon
				  // entry, and any other value shows it.
				  if(quantoken.getUnavailable().equals("0")){
					  ll_unquan.setVisibility(View.GONE);
				  }else{
					  ll_unquan.setVisibility(View.VISIBLE);
				  }
				// The visibility is switched before the adapter refresh so the empty view and the
				// list match the new size.
				initView();
				mQuanAdapter.notifyDataSetChanged();
				endLoading();
				mListView.onRefreshComplete();
				break;
			case QUAN_FAIL:
				break;
			// This code means only that the reply parsed as JSON; ret_code "0" is what marks the
			// redemption as accepted.
			case ADD_QUAN_SUCCESS:
				JSONObject obj = (JSONObject) msg.obj;
				try {
					if (obj.getString("ret_code").equals("0")) {
						Utils.showToast("添加券成功");
						mEtAdd.setText("");
						mEtPwd.setText("");
						// The list is reloaded from page 1 so the new coupon appears.
						mPage = 1;
						queryQuan();
					} else {
						if (obj.getString("ret_code").equals("40013") || obj.getString("ret_code").equals("40010")
								|| obj.getString("ret_code").equals("40011")) {
							// token(2) repeats postQuan with the code and hash kept in mCode and
							// mPwd.
							token(2);
						} else {
							Utils.showToast(obj.getString("ret_message"));
						}
					}
				} catch (JSONException e) {
					// A reply without ret_code or ret_message ends up here, and the user sees no
					// message.
					e.printStackTrace();
				}
				break;
			case ADD_QUAN_FAIL:
				Utils.showToast("添加券失败");
				break;
			}

			return false;
		}
	});

	@Override
	public void setListener() {

		// 使用规则

		mRule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the rule link and the help link open the same UserAgreement page.
				startFragment(UserAgreement.newInstance(2));

			}
		});
		// 电影券帮助
		mHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(UserAgreement.newInstance(2));
			}
		});

		// 返回
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishFragment();
			}
		});
		// 二维码扫描
		mZxing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent openCameraIntent = new Intent(getContext(), MipcaActivityCapture.class);
				openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 20 is the one onActivityResult checks for the scan result.
				startActivityForResult(openCameraIntent, 20);
			}
		});

		mBtAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the code is checked; an empty password is still hashed and sent.
				if (Utils.isNull(mEtAdd.getText().toString().trim())) {
					Utils.showToast("请输入兑换码!");
				} else {
					CommonUtil.hide(getContext(), mBtAdd);
					// These are kept in fields so that token(2) can repeat the redemption after a
					// token refresh.
					mCode = mEtAdd.getText().toString().trim();
					mPwd = Md5Utils.md5(mEtPwd.getText().toString().trim());
					postQuan(mCode, mPwd);
				}
			}
		});
		// 添加券
		mAddLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onFragmentResult ignores the request code and reloads only when the result code
				// is 8000.
				startFragmentForResult(AddQuanFragment.newInstance(), 2000);
			}
		});
		//不可用的券
		ll_unquan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				  startFragmentForResult(Unavailable.newInstance(1), 2000);
			}
		});
		
		mBindText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				  startFragmentForResult(AddQuanFragment.newInstance(), 2000);
			}
		});

		mListView.setOnRefreshListener(new OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				String label = StringUtils.getDateTime();
				refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + label);
				// A pull-down always restarts at page 1, while a pull-up re-queries with the
				// current mPage.
				mPage = 1;
				queryQuan();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
				queryQuan();
			}

		});
		
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 20) {
			// A scan with result code 100 only fills the code field; the user must still press the
			// add button to redeem.
			if (resultCode == 100) {
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("result");
				mEtAdd.setText(scanResult);
			}
		}
	}

	/**
	 * The parameters shadow the fields of the same names. The signature is computed over every
	 * parameter, including the random noncestr, before sign1 itself is added, so sign1 must stay
	 * the last parameter put.
	 */
	public void postQuan(String mCode, String mPwd) {
		startLoading();
		FinalHttp fh = new FinalHttp();
		AjaxParams params = new AjaxParams();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("token", token);
		params.put("token_id", token_id);
		params.put("code", mCode);
		params.put("pwd", mPwd);
		params.put("noncestr", CommonUtil.getRandomString());
		String sign1 = CommonUtil.getSignValue(params.getUrlParams());
		params.put("sign1", sign1);

		fh.post(AppInterface.quanApply(), params, new AjaxCallBack<Object>() {
			@SuppressWarnings("unused")
			@Override
			public void onSuccess(Object t, Object... values) {
				super.onSuccess(t, values);
				String response = "";
				// If the body is null or empty, no message is sent. The user only sees loading
				// end. A non-JSON body reports failure.
				if (t != null && !"".equals(t.toString())) {
					response = new String(t.toString());
					try {
						JSONObject json = new JSONObject(response);
						Message msg = new Message();
						msg.obj = json;
						msg.what = ADD_QUAN_SUCCESS;
						mHandler.sendMessage(msg);
					} catch (Exception e) {
						mHandler.sendEmptyMessage(ADD_QUAN_FAIL);
					}
				}
				// This runs whether or not a message was sent, after any message has been queued
				// to mHandler.
				endLoading();
			}

			@Override
			public void onFailure(Exception t, Object... values) {
				super.onFailure(t, values);
				mHandler.sendEmptyMessage(ADD_QUAN_FAIL);
				endLoading();
			}
		});
	}

	@Override
	public int getContentViewResource() {
		return R.layout.quan_pay_fragment;
	}

	@Override
	public String getNavTitle() {
		return "";
	}

	/**
	 * A null or empty list shows the no-coupon layout and hides both the list and the add-coupon
	 * row.
	 */
	public void initView() {
		if (mQuanList == null || mQuanList.size() == 0) {
			mLlNo.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mAddLayout.setVisibility(View.GONE);
		} else {
			mLlNo.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAddLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		super.onFragmentResult(requestCode, resultCode, data);
		// Any child fragment returning 8000 triggers a full reload from page 1.
		if (resultCode == 8000) {
			mPage = 1;
			queryQuan();
		}
	}
	
	/**
	 * type 1 repeats queryQuan and type 2 repeats postQuan; any other value only stores the new
	 * token. On failure only type 1 clears the loading state, because postQuan has already ended
	 * loading in its own callback.
	 */
	public void token(final int type) {
		String stamp = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String client_ver = DeviceUtils.getVersionName(getContext());
		String device_imei = DeviceUtils.getDeviceID(getContext());
		String passort = mConfig.getPassort();

		Map<String, String> params = new HashMap<>();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("stamp", stamp);
		params.put("sign", sign);
		params.put("client_ver", client_ver);
		params.put("device_imei", device_imei);
		params.put("device_os", AppInterface.DEVICE_OS);
		// When no passport is saved, the fixed MEMBER_PASSPORT from AppInterface is sent instead.
		if (Utils.isNotNull(passort)) {
			params.put("member_passport", passort);
		} else {
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}

		Type gsonType = new TypeToken<BaseResponse<RToken>>() {
		}.getType();
		// 后台token相关接口
		SethVolleyUtils.post(AppInterface.pubInit(), params, gsonType, new Response.Listener<BaseResponse<RToken>>() {
			@Override
			public void onResponse(BaseResponse<RToken> response) {
				if (response.isSuccessed()) {
					// The token and token_id are stored before the retry, because queryQuan and
					// postQuan read them from mConfig.
					mConfig.setToken(response.getData().getToken().getToken());
					mConfig.setToken_id(response.getData().getToken().getToken_id());
					if (type == 1) {
						queryQuan();
					} else if (type == 2) {
						postQuan(mCode, mPwd);
					}
				} else if (type == 1) {
					endLoading();
					mListView.onRefreshComplete();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (type == 1) {
					endLoading();
					mListView.onRefreshComplete();
				}
			}
		});
	}
}
