/*
 * Shows the refund details of one order. initData reads the order id from the arguments, binds two
 * list views to adapters over mContentList and mProgressList, and starts refundInfo. refundInfo
 * posts the order id with the stored token, and its Volley callbacks only post messages to
 * mHandler. On success mHandler refills both lists through initView, notifies the adapters and
 * ends loading; on failure it shows a toast. When the server answers 40013, 40010 or 40011,
 * token() fetches a new token, stores it in AppConfig and calls refundInfo again, and tapping the
 * phone row opens a PhoneDialog.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
import com.ralrilia.filmfly.my.adapter.BackOrderInfoAdapter;
import com.ralrilia.filmfly.my.adapter.BackTicketAdapter;
import com.ralrilia.filmfly.my.entity.BackTicketToken;
import com.ralrilia.filmfly.my.entity.Content;
import com.ralrilia.filmfly.my.entity.Progress;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 退款详情
 */
public class BackTicketingFragment extends BaseQFragment {
    /**
     * Read from the arguments in initData; mOrderId is the order_id that refundInfo sends to the
     * server.
     */
    private String mOrderId;
    private String mPinId;

    private AppConfig mConfig;
    private TextView mTvContent;
    private TextView mTvState;
    private TextView mTvPhone;
    private MyListView mLlMoney;
    private MyListView mLlState;



    /**
     * These lists are owned by the adapters created in initData, and initView clears and refills
     * these same instances. Reassigning the fields would leave the adapters showing the old lists.
     */
    private List<Content> mContentList;
    private List<Progress> mProgressList;
    private BackOrderInfoAdapter mInfoAdapter;
    private BackTicketAdapter mTicketAdapter;
    private int mType;

    private LinearLayout mPhoneLayout;
    private PhoneDialog mPhoneDialog;
    private TextView mPhoneText;

    /**
     * Message codes for mHandler: success carries a BackTicketToken, fail carries the server's
     * message string, and error carries nothing.
     */
    private final int TICKETING_SUCCESS = 0;
    private final int TICKETING_FAIL = 1;
    private final int TICKETING_ERROR = 2;

    /**
     * Stores order_id, pin_id and type in the arguments bundle so initData can read them back
     * after the fragment is recreated.
     */
    public static BaseFragment newInstance(String orderID, String pinID, int type) {
        BaseFragment fragment = new BackTicketingFragment();
        Bundle args = new Bundle();
        args.putString("order_id", orderID);
        args.putString("pin_id", pinID);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.back_ticketing_fragment;
    }

    @Override
    public String getNavTitle() {
        return "退款详情";
    }

    @Override
    public void initComponent() {
        // tv_phone is looked up here and again for mPhoneText at the end of this method, so both
        // fields point to the same view.
        mTvContent = (TextView) getView().findViewById(R.id.tv_coment);
        mTvState = (TextView) getView().findViewById(R.id.tv_state);
        mTvPhone = (TextView) getView().findViewById(R.id.tv_phone);
        mLlMoney = (MyListView) getView().findViewById(R.id.ll_money);
        mLlState = (MyListView) getView().findViewById(R.id.ll_state);

        mPhoneLayout = (LinearLayout) getView().findViewById(R.id.phone_layout);
        mPhoneText = (TextView) getView().findViewById(R.id.tv_phone);
    }

    @Override
    public void initData() {
        showNavBar();
        // initData attaches adapters to views found in initComponent, so it must run after it.
        // mConfig must also be set before refundInfo reads the token from it.
        mConfig = AppConfig.getAppConfig(getContext());
        mOrderId = getArguments().getString("order_id");
        mPinId = getArguments().getString("pin_id");
        mType = getArguments().getInt("type");

        // The lists are created before the adapters so that each adapter holds the same instances
        // that initView later fills.
        mContentList = new ArrayList<>();
        mProgressList = new ArrayList<>();

        mInfoAdapter = new BackOrderInfoAdapter(getContext(), mContentList);
        mTicketAdapter = new BackTicketAdapter(getContext(), mProgressList);

        mLlMoney.setAdapter(mInfoAdapter);
        mLlState.setAdapter(mTicketAdapter);

        refundInfo();
    }

    /**
     * Network callbacks post here, so view updates run on the looper of the thread that builds the
     * fragment. Returning false lets the Handler's own handleMessage run next, which does nothing
     * for a plain Handler.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TICKETING_SUCCESS:
                    BackTicketToken data = (BackTicketToken) msg.obj;
                    // initView replaces the list contents first, and the adapters are notified
                    // only afterwards so they redraw with the new rows.
                    initView(data);
                    mInfoAdapter.notifyDataSetChanged();
                    mTicketAdapter.notifyDataSetChanged();
                    endLoading();
                    break;
                case TICKETING_FAIL:
                    String message = (String) msg.obj;
                    Utils.showToast(message);
                    endLoading();
                    break;
                case TICKETING_ERROR:
                    Utils.showToast("获取失败");
                    endLoading();
                    break;
            }
            return false;
        }
    });

    /**
     * Sends order_id with the current token and token_id and keeps the request in mQueryRequest.
     * The reply is turned into a message for mHandler rather than applied inside the callback.
     */
    public void refundInfo() {
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();

        Map<String, String> params = AppInterface.getParams();
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("order_id", mOrderId);
        Response.Listener<BaseResponse<BackTicketToken>> listener = new Response.Listener<BaseResponse<BackTicketToken>>() {
            @Override
            public void onResponse(BaseResponse<BackTicketToken> response) {
                if (response.isSuccessed()) {
                    Message msg = new Message();
                    msg.obj = response.getData();
                    msg.what = TICKETING_SUCCESS;
                    mHandler.sendMessage(msg);
                } else if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                    token();
                } else {
                    Message msg = new Message();
                    msg.obj = response.getRet_message();
                    msg.what = TICKETING_FAIL;
                    mHandler.sendMessage(msg);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mHandler.sendEmptyMessage(TICKETING_ERROR);
            }
        };

        // The anonymous TypeToken subclass keeps the full generic type, so Gson can parse the
        // reply into BaseResponse<BackTicketToken>.
        Type type = new TypeToken<BaseResponse<BackTicketToken>>(){}.getType();
        mQueryRequest = SethVolleyUtils.post(AppInterface.refundInfo(), params, type, listener, errorListener);
    }

    @Override
    public void setListener() {

        mPhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on every tap, using whatever trimmed text the phone view
                // holds at that moment.
                mPhoneDialog = new PhoneDialog(BackTicketingFragment.this, mPhoneText.getText().toString().trim());
                mPhoneDialog.show();

            }
        });
    }

    /**
     * Clears both lists before refilling them so that repeated loads do not duplicate rows; with
     * null data both lists end up empty. The method and info texts are replaced only when
     * Utils.isNotNull accepts them; otherwise the views keep their current text.
     */
    public void initView(BackTicketToken data) {
        mContentList.clear();
        mProgressList.clear();
        if (data != null) {
            List<Content> contents = data.getContent();
            List<Progress> progresses = data.getProgress();

            if (Utils.isNotNull(data.getMethod())) {
                mTvContent.setText(data.getMethod());
            }

            if (Utils.isNotNull(data.getInfo())) {
                mTvState.setText(data.getInfo());
            }

            mContentList.addAll(contents);
            mProgressList.addAll(progresses);
        }
    }

    /**
     * Fetches a new token from pubInit and then repeats refundInfo. A failed refresh is reported
     * through mHandler like a failed load.
     */
    public void token() {
        String stamp1 = CommonUtil.getStamp();
        String sign1 = CommonUtil.getSign();

        String vername = DeviceUtils.getVersionName(getContext());
        String device = DeviceUtils.getDeviceID(getContext());
        String passport = mConfig.getPassort();

        Map<String, String> params = new HashMap<>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("stamp", stamp1);
        params.put("sign", sign1);
        params.put("client_ver", vername);
        params.put("device_imei", device);
        params.put("device_os", AppInterface.DEVICE_OS);
        // A stored passport is sent when present; otherwise the fixed AppInterface.MEMBER_PASSPORT
        // is used.
        if (Utils.isNotNull(passport)) {
            params.put("member_passport", passport);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }

        Type type = new TypeToken<BaseResponse<RToken>>(){}.getType();
        Response.Listener<BaseResponse<RToken>> responseListener = new Response.Listener<BaseResponse<RToken>>() {

            @Override
            public void onResponse(BaseResponse<RToken> baseResponse) {
                if (baseResponse.isSuccessed()) {
                    // The new token and token_id are saved before refundInfo runs again, because
                    // refundInfo reads them from mConfig rather than taking them as arguments.
                    mConfig.setToken(baseResponse.getData().getToken().getToken());
                    mConfig.setToken_id(baseResponse.getData().getToken().getToken_id());

                    refundInfo();
                } else {
                    Message msg = new Message();
                    msg.obj = baseResponse.getRet_message();
                    msg.what = TICKETING_FAIL;
                    mHandler.sendMessage(msg);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mHandler.sendEmptyMessage(TICKETING_ERROR);
            }
        };
        SethVolleyUtils.post(AppInterface.pubInit(), params, type, responseListener, errorListener);
    }
}
