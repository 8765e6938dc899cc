/*
 * Shows the member's account balance and links to the account log and to top-up. queryBalance()
 * fetches the balance over Volley, and the handler writes it to the label. If the request fails,
 * the label falls back to the "ye" value passed in, or to "0.0". A top-up result, a recharge event
 * of type 8, or a refreshed token each trigger queryBalance() again.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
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
import com.ralrilia.filmfly.my.entity.Balance;
import com.ralrilia.filmfly.my.entity.MyToken;

import java.util.HashMap;
import java.util.Map;

/**
 * 我的账户
 */
public class MyAccountFragment extends BaseQFragmentEventBus {

    private ScrollView mScrollView;
    private TextView mTvNum;
    private Button mBtnCharge;
    private TextView mYeText;
    /**
     * Balance passed in by the caller. It is shown only when the balance request fails.
     */
    private String mYe;

    private Balance mBalance;

    /**
     * Handler message codes. The shown code sends only BALANCE_SUCCESS and BALANCE_FAIL.
     */
    private final int BALANCE_SUCCESS = 0;
    private final int BALANCE_FAIL = 1;
    private final int LOGS_SUCCESS = 2;
    private final int LOGS_FAIL = 3;

    private int mPage = 1;
    private int mType = 0;

    private AppConfig mConfig;

    public static BaseFragment newInstance(String ye) {
        BaseFragment fragment = new MyAccountFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ye", ye);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.my_account_fragment;
    }

    @Override
    public String getNavTitle() {
        return "我的账户";
    }

    @Override
    public void initComponent() {
        mScrollView = (ScrollView) getView().findViewById(R.id.pull_refresh_scrollview);
        mTvNum = (TextView) getView().findViewById(R.id.tv_num);
        mBtnCharge = (Button) getView().findViewById(R.id.bt_left);
        mYeText = (TextView) getView().findViewById(R.id.text_ye);
    }

    @Override
    public void initData() {
        showNavBar();
        mConfig = AppConfig.getAppConfig(getContext());
        mYe = getArguments().getString("ye");
        // Starts loading the balance as soon as the view is set up.
        queryBalance();
    }

    /**
     * Posts the stored token pair to the balance endpoint. Success sends the Balance object to the
     * handler, and the three expiry codes go through token(1).
     */
    public void queryBalance() {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> map = AppInterface.getParams();
        map.put("token_id", token_id);
        map.put("token", token);
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberGetBalance(), map, new TypeToken<BaseResponse<MyToken>>() {
        }.getType(), new Response.Listener<BaseResponse<MyToken>>() {
            @Override
            public void onResponse(BaseResponse<MyToken> response) {
                if (response.isSuccessed()) {
                    Message msg = new Message();
                    msg.obj = response.getData().getBalance();
                    msg.what = BALANCE_SUCCESS;
                    mHandler.sendMessage(msg);
                } else if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                    token(1);
                } else {
                    Utils.showToast(response.getRet_message());
                }
                // Loading ends for every parsed reply, and the handler also ends it when it
                // handles the message.
                endLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A transport error falls back to the passed-in balance through BALANCE_FAIL.
                mHandler.sendEmptyMessage(BALANCE_FAIL);
                endLoading();
            }
        });

    }

    @Override
    public void setListener() {
        mYeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(LogAccountFragment.newstance());
            }
        });
        mBtnCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens top-up with type 8, the same value onEventMainThread checks before
                // refreshing.
                startFragment(ReChargeSureFragment.newInstance(8, ""));
            }
        });
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Result codes 5005 and 5006 from a child fragment trigger a balance refresh.
        if (resultCode == 5005 || resultCode == 5006) {
            queryBalance();
        }
    }

    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case BALANCE_SUCCESS:
                    mBalance = (Balance) msg.obj;
                    // The rmb string is parsed and re-printed as a double. For example, "10" shows
                    // as "10.0" and "12.5" stays "12.5". A non-numeric value throws.
                    mTvNum.setText(Double.parseDouble(mBalance.getRmb()) + "");
                    break;
                case BALANCE_FAIL:
                    // Fallback display: the "ye" argument parsed the same way, or "0.0" when it is
                    // empty.
                    if (Utils.isNotNull(mYe)) {
                        mTvNum.setText(Double.parseDouble(mYe) + "");
                    }else {
                        mTvNum.setText("0.0");
                    }
                    break;
            }
            // Runs for every message, so any outcome clears the loading state.
            endLoading();
            return false;
        }
    });

    /**
     * 获取令牌
     */
    public void token(final int t) {
        // Requests a fresh token pair with a stamp, a sign, the app version and device details.
        // The stored passport is used if present, otherwise the default.
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String client_ver = DeviceUtils.getVersionName(getContext());
        String device_imei = DeviceUtils.getDeviceID(getContext());
        String member_passport = mConfig.getPassort();

        Map<String, String> params1 = new HashMap<String, String>();
        params1.put("app_key", AppInterface.APP_KEY);
        params1.put("stamp", stamp);
        params1.put("sign", sign);
        params1.put("client_ver", client_ver);
        params1.put("device_imei", device_imei);
        params1.put("device_os", AppInterface.DEVICE_OS);
        if (Utils.isNotNull(member_passport)) {
            params1.put("member_passport", member_passport);
        } else {
            params1.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), params1, new TypeToken<BaseResponse<RToken>>() {
        }.getType(), new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                // On success it saves both token values, and for t 1 it reloads the balance.
                if (response.isSuccessed()) {
                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    if (t == 1) {
                        queryBalance();
                    }
                } else {
                    // A failed refresh for t 1 still fills the label through the BALANCE_FAIL
                    // fallback.
                    if (t == 1) {
                        mHandler.sendEmptyMessage(BALANCE_FAIL);
                    } else if (t == 2) {

                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A transport error during refresh for t 1 also falls back to the passed-in
                // balance.
                if (t == 1) {
                    mHandler.sendEmptyMessage(BALANCE_FAIL);
                }
            }
        });

    }


    @Override
    public void onEventMainThread(EventMsg msg) {
        // Refreshes the balance only for recharge events whose recharge_type is 8, the value used
        // when opening top-up.
        int type = msg.data.getInt("recharge_type");
        if (type == 8) {
            queryBalance();
        }
    }
}
