/*
 * Shows a screen for buying several units of a card. The user picks a count and sees the total
 * price, and confirming opens the recharge screen with that total. When the screen opens, it asks
 * the server for the allowed count range. A successful reply is handed to mHandler, which updates
 * the max field used by the plus button. If the server rejects the stored token, token(1) gets a
 * new token and then runs the range query again.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import com.ralrilia.filmfly.base.widget.SethButton;
import com.ralrilia.filmfly.film.activity.ReChargeFragment;
import com.ralrilia.filmfly.film.entity.Card;
import com.ralrilia.filmfly.film.entity.ChargeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * The card arrives through the fragment arguments, and most handlers here read the count from
 * mEtNum's text instead of a separate counter field.
 */
public class ReCiCardChargeSureFragment extends BaseQFragment {
    private AppConfig mConfig;

    private int mType;
    private String mCardId;
    private Card mCard;

    private TextView mTvCardType;
    private TextView mTvAllPrice;
    private TextView mInfoTt;
    private Button mBtnJian;
    private Button mBtnJia;
    private SethButton mBtSure;
    private EditText mEtNum;
    /**
     * Default upper limit, shown in the info text until the server reply replaces it.
     */
    private int MAX = 5;
    private final int CARD_OPTION_SUCCESS = 6;
    private final int CARD_OPTION_FAIL = 7;
    private int min = 0;
    /**
     * Starts at MAX and is replaced by the server's max_num in the handler; the plus button
     * compares the count against it.
     */
    private int max = MAX;

    /**
     * The type and card are stored as arguments so that getNavTitle and initData can read them
     * back after the fragment is created.
     */
    public static BaseFragment newInstance(int type, Card card) {
        BaseFragment fragment = new ReCiCardChargeSureFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putSerializable("card", card);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getNavTitle() {
        // Type 16 selects the first title; every other type gets the second.
        return getArguments().getInt("type") == 16 ? "观影通充值" : "账户充值";
    }

    @Override
    public int getContentViewResource() {
        return R.layout.add_ci_card_fragment;
    }

    @Override
    public void initComponent() {
        mTvCardType = (TextView) getView().findViewById(R.id.tv_card_type);
        mTvAllPrice = (TextView) getView().findViewById(R.id.tv_all_price);
        mBtnJian = (Button) getView().findViewById(R.id.bt_jian);
        mBtnJia = (Button) getView().findViewById(R.id.bt_jia);
        mEtNum = (EditText) getView().findViewById(R.id.et_num);
        mBtSure = ((SethButton) getView().findViewById(R.id.bt_sure));
        mInfoTt = (TextView) getView().findViewById(R.id.info_txt);
    }

    @Override
    public void initData() {

        showNavBar();

        mConfig = AppConfig.getAppConfig(getContext());
        mType = getArguments().getInt("type");
        mCard = (Card) getArguments().getSerializable("card");
        // mCard must be non-null here, so the "card" argument has to be set.
        mCardId = mCard.getCard_id();
        // The label joins the coupon value and its unit with no separator.
        mTvCardType.setText(mCard.getCoupon_val() + mCard.getUnit_val());
        // The starting total is one coupon value; the buttons later recompute it from the count
        // field.
        mTvAllPrice.setText(mCard.getCoupon_val() + "元");
        mInfoTt.setText(String.format(getString(R.string.ci_card_text), MAX));
        // Runs last, so mConfig is already loaded when the request reads the token.
        queryCardPoint();
    }

    @Override
    public void setListener() {
        mBtSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Total = coupon value × count, passed on as a string, together with the card id
                // (or "" if null) and the count. For example, a coupon of 30 and a count of 3 send
                // "90". Integer.valueOf throws NumberFormatException if either text is empty or
                // not numeric.
                startFragment(ReChargeFragment.newInstance(mType, ((Integer.valueOf(mCard.getCoupon_val()).intValue()) *
                        Integer.valueOf(mEtNum.getText().toString().trim()).intValue()) + "", Utils.isNotNull(mCardId) ? mCardId : "",
                        Integer.valueOf(mEtNum.getText().toString().trim())));
            }
        });
        mBtnJia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String num = mEtNum.getText().toString().trim();
                // When the count equals max, a limit dialog is shown and the count does not
                // change.
                if (Integer.valueOf(num).intValue() == max) {
                    new AlertDialog(getContext()).builder().setMsg("单笔充值金额不超过" + max + "次").show();
                    return;
                }
                // The total is recomputed from the field's new text, so the count and total stay
                // in step.
                mEtNum.setText((Integer.parseInt(num) + 1) + "");
                mTvAllPrice.setText((Integer.valueOf(mCard.getCoupon_val()).intValue()) *
                        Integer.valueOf(mEtNum.getText().toString().trim()).intValue() + "元");
            }
        });
        mBtnJian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count never goes below 1 through this button.
                if (Integer.parseInt(mEtNum.getText().toString().trim()) <= 1) {
                    return;
                }
                mEtNum.setText((Integer.parseInt(mEtNum.getText().toString().trim()) - 1) + "");
                mTvAllPrice.setText((Integer.valueOf(mCard.getCoupon_val()).intValue()) *
                        Integer.valueOf(mEtNum.getText().toString().trim()).intValue() + "元");
            }
        });
    }


    /**
     * Created when the fragment is constructed, so messages are handled on that thread's looper.
     * This lets the network callbacks update views through messages.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CARD_OPTION_SUCCESS:
                    ChargeToken num = (ChargeToken) msg.obj;
                    // A missing min_num falls back to "0" and a missing max_num to "5". For
                    // example, max_num "10" sets max to 10, and the info text then shows 10.
                    min = Integer.valueOf(Utils.isNotNull(num.getMin_num()) ? num.getMin_num() : "0").intValue();
                    max = Integer.valueOf(Utils.isNotNull(num.getMax_num()) ? num.getMax_num() : "5").intValue();
                    mInfoTt.setText(String.format(getString(R.string.ci_card_text), max));
                    // Loading ends here on success, not in the response listener.
                    endLoading();
                    break;
                // Failure makes no view changes here; the error listener ends loading itself.
                case CARD_OPTION_FAIL:

                    break;
            }
            return false;
        }
    });

    /**
     * Posts the saved token and token_id to the card options endpoint. The request is kept in
     * mQueryRequest.
     */
    public void queryCardPoint() {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token", token);
        params.put("token_id", token_id);
        mQueryRequest = SethVolleyUtils.post(AppInterface.cardOptions(), params,
                new TypeToken<BaseResponse<ChargeToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<ChargeToken>>() {
                    @Override
                    public void onResponse(BaseResponse<ChargeToken> response) {
                        // The data is forwarded to mHandler, which sets min, max and the info
                        // text.
                        if (response.isSuccessed()) {
                            Message msg = new Message();
                            msg.obj = response.getData();
                            msg.what = CARD_OPTION_SUCCESS;
                            mHandler.sendMessage(msg);
                        } else if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                            // Token rejected: fetch a new one, then query again
                            token(1);
                        } else {
                            // Other failure codes show the server's message. This branch and the
                            // handler's success case end loading, while the token branch leaves it
                            // running for the repeated query.
                            Utils.showToast(response.getRet_message());
                            endLoading();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The handler's fail case does nothing, so this call only ends loading.
                        mHandler.sendEmptyMessage(CARD_OPTION_FAIL);
                        endLoading();
                    }
                });

    }

    /**
     * Requests a fresh token from the init endpoint using app key, stamp, sign, app version,
     * device id, OS and passport. On success it stores token and token_id in mConfig. Type 1 then
     * repeats queryCardPoint, and any other type only stores the token.
     */
    public void token(final int type) {
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String app_ver = DeviceUtils.getVersionName(getContext());
        String device_imei = DeviceUtils.getDeviceID(getContext());
        String member_passport = mConfig.getPassort();
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("stamp", stamp);
        params.put("sign", sign);
        params.put("client_ver", app_ver);
        params.put("device_imei", device_imei);
        params.put("device_os", AppInterface.DEVICE_OS);
        // Without a saved passport, the fixed AppInterface.MEMBER_PASSPORT is sent instead.
        if (Utils.isNotNull(member_passport)) {
            params.put("member_passport", member_passport);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        if (response.isSuccessed()) {

                            // Both values are saved before the retry because queryCardPoint reads
                            // them back from mConfig.
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            if (type == 1) {
                                queryCardPoint();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }
}
