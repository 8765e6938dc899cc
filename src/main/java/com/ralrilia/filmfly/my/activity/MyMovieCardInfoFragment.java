/*
 * Shows the details of one card and lets the user change its password, bind a phone or recharge
 * it. initData reads the card, a display flag and a validity flag from the arguments and calls
 * queryCardGet. That Volley call hands the result to mHandler, which passes it to initSource to
 * fill the views. When the server returns one of three ret codes, token renews the token in
 * AppConfig and repeats queryCardGet. Child fragments report back through onFragmentResult, and a
 * recharge event with recharge_type 16 triggers a fresh query.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
import com.ralrilia.filmfly.base.dialog.AlertDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.film.entity.Card;
import com.ralrilia.filmfly.film.entity.CardToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class MyMovieCardInfoFragment extends BaseQFragmentEventBus {
    private TextView mTvCardName;
    private TextView mTvCard;
    private TextView mTvPhone;
    private LinearLayout mChangePasswordLayout;
    private LinearLayout mBindPhoneLayout;
    private TextView mTvCardMoney;
    private TextView mTvCardYuMoney;
    private TextView mTvRecharge;
    private TextView mTvCardSaleMoney;
    private LinearLayout mLlCardSaleMoney;
    private LinearLayout mCardRechage;
    private LinearLayout mFirstLayout;
    private LinearLayout mSecondLayout;
    private LinearLayout mSecondCardChargeLayout;
    private TextView mTvSecondCardDian;
    private TextView mTvSecondType;
    private AppConfig mConfig;
    private Card mCard;
    /**
     * Set by initSource: 9 when the latest response had a mobile number, 10 when it had none; it
     * stays 0 until the first successful response.
     */
    private int mType;
    /**
     * Taken from the "type" argument; -1 hides the recharge label in initSource, and any other
     * value shows it.
     */
    private int mTypeChoice;
    private final int CARD_SUCCESS = 0;
    private final int CARD_FAIL = 1;
    /**
     * Holds the full, unmasked number; only mTvPhone shows the masked form, and this value is what
     * ModifyCardPasswordFragment receives.
     */
    private String mPhone="";
    /**
     * Taken from the "unu" argument: 0 lets the password and phone rows open their screens, 1
     * shows a dialog instead, and any other value makes those rows do nothing.
     */
    private int mUnu=0;
    /**
     * The three argument keys written here are the ones initData reads back, so they must stay in
     * step with it.
     */
    public static BaseFragment newInstance(int type,int unu,Card mCard) {
        MyMovieCardInfoFragment fragment = new MyMovieCardInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("card", mCard);
        bundle.putInt("type", type);
        bundle.putInt("unu",unu);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getNavTitle() {
        return "观影通信息";
    }

    @Override
    public int getContentViewResource() {
        return R.layout.mymoviecardinfo;
    }

    @Override
    public void initComponent() {
        mTvCardName = (TextView) getView().findViewById(R.id.tv_card_name);
        mTvCard = (TextView) getView().findViewById(R.id.tv_card);
        mTvPhone = (TextView) getView().findViewById(R.id.tv_phone);
        mChangePasswordLayout = (LinearLayout) getView().findViewById(R.id.change_password_layout);
        mBindPhoneLayout = (LinearLayout) getView().findViewById(R.id.bind_phone_layout);
        mTvCardMoney = (TextView) getView().findViewById(R.id.tv_card_money);
        mTvCardYuMoney = (TextView) getView().findViewById(R.id.tv_card_yu_money);
        mTvRecharge = (TextView) getView().findViewById(R.id.tv_recharge);
        mTvCardSaleMoney = (TextView) getView().findViewById(R.id.tv_card_sale_money);
        mLlCardSaleMoney = (LinearLayout) getView().findViewById(R.id.ll_card_sale_money);
        mCardRechage = (LinearLayout) getView().findViewById(R.id.card_rechage);
        mFirstLayout = (LinearLayout) getView().findViewById(R.id.first_layout);
        mSecondLayout = (LinearLayout) getView().findViewById(R.id.second_layout);
        mSecondCardChargeLayout = (LinearLayout) getView().findViewById(R.id.second_card_rechage);
        mTvSecondCardDian = (TextView) getView().findViewById(R.id.tv_second_card_dian);
        mTvSecondType = (TextView) getView().findViewById(R.id.tv_second_type);
    }

    @Override
    public void initData() {
        showNavBar();
        mConfig=AppConfig.getAppConfig(getContext());
        mCard=(Card) getArguments().get("card");
        mTypeChoice=getArguments().getInt("type");
        mUnu=getArguments().getInt("unu");
        queryCardGet();
    }

    @Override
    public void setListener() {
        mChangePasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2000 is not checked later; onFragmentResult only looks at the
                // result code, for example 20011 for a password change.
                if (mUnu==0){
                    startFragmentForResult(ModifyCardPasswordFragment.newInstance(mPhone,mCard.getCard_id()),2000);
                }else if (mUnu==1){
                    new AlertDialog(getContext()).builder().setMsg("此卡不在有效期内，请充值后重新启用").show();
                }
            }
        });
        mBindPhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnu==0){
                    // mType still reads 0 if the card query has not succeeded yet, and then
                    // neither branch opens a screen.
                    if (mType==9) {

                    }else if (mType==10){
                        // Request code 20013 is used again as a result code in onFragmentResult,
                        // where it leads to the "phone bound" toast.
                        startFragmentForResult(BindPhoneFragment.newInstance(11,mCard.getCard_id()), 20013);
                    }
                }else if(mUnu==1){
                    new AlertDialog(getContext()).builder().setMsg("此卡不在有效期内，请充值后重新启用").show();
                }
            }
        });
        mCardRechage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both recharge rows pass 16, the same recharge_type that onEventMainThread checks
                // before reloading the card.
                startFragment(ReChargeSureFragment.newInstance(16,mCard.getCard_id()));
            }
        });
        mSecondCardChargeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the row above, this passes the whole Card rather than only its id.
                startFragment(ReCiCardChargeSureFragment.newInstance(16,mCard));
            }
        });
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // The branches go by result code alone, so any child fragment that returns 20010 or 20013
        // must put a "phone" extra in data.
        if (resultCode==20011){
            Utils.showToast("密码修改成功");
        }else if (resultCode==20010){
            mPhone=data.getStringExtra("phone");
            // Keeps the first three digits and everything from index 7 on; for example 13812345678
            // becomes 138****5678.
            String phone=mPhone.substring(0,3)+"****"+mPhone.substring(7,mPhone.length());
            mTvPhone.setText(phone);
            Utils.showToast("手机修改绑定成功");
        }else if (resultCode==20013){
            mPhone=data.getStringExtra("phone");
            String phone=mPhone.substring(0,3)+"****"+mPhone.substring(7,mPhone.length());
            mTvPhone.setText(phone);
            Utils.showToast("手机绑定成功");
        }
    }

    /**
     * Callbacks from queryCardGet reach the views only through this handler. CARD_FAIL is accepted
     * but changes nothing on screen.
     */
    Handler mHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case CARD_SUCCESS:
                    CardToken data= (CardToken) msg.obj;
                    initSource(data);
                    break;
                case CARD_FAIL:
                    break;
            }
            return false;
        }
    });

    /**
     * 卡详情查询接口
     * token , token_id , card_id 卡id
     * */
    public void queryCardGet(){
        // The token and token_id are read from AppConfig on each call, so a repeat call after
        // token() picks up the renewed values.
        startLoading();
        String tokenStr=mConfig.getToken();
        String token_id=mConfig.getToken_id();
        String card_id=mCard.getCard_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token", tokenStr);
        params.put("token_id", token_id);
        params.put("card_id", card_id);
        Type type=new TypeToken<BaseResponse<CardToken>>(){}.getType();
        mQueryRequest = SethVolleyUtils.post(AppInterface.cardGet2(), params, type, new Response.Listener<BaseResponse<CardToken>>() {
            @Override
            public void onResponse(BaseResponse<CardToken> response) {
                if (response.isSuccessed()){
                    Message message=new Message();
                    message.obj=response.getData();
                    message.what=CARD_SUCCESS;
                    mHandler.sendMessage(message);
                }else{
                    // These three codes lead to token renewal instead of a toast. endLoading below
                    // still runs, and the repeated query starts its own loading state.
                    if (response.getRet_code().equals("40013")||response.getRet_code().equals("40010")||response.getRet_code().equals("40011")){
                        token();
                    }else {
                        Utils.showToast(response.getRet_message());
                    }
                }
                endLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure sends CARD_FAIL, so the views keep whatever they showed
                // before.
                mHandler.sendEmptyMessage(CARD_FAIL);
                endLoading();
            }
        });
    }

    /**
     * Card number and phone come from the response, but the layout choice below uses card_type
     * from the Card passed in the arguments.
     */
    public void initSource(CardToken data){
        mTvCard.setText(data.getCard_no());
        if (Utils.isNotNull(data.getMobile())) {
            mPhone=data.getMobile();
            // The same masking as in onFragmentResult; mPhone keeps the full number for the
            // password screen.
            String phone=data.getMobile().substring(0,3)+"****"+data.getMobile().substring(7,data.getMobile().length());
            mTvPhone.setText(phone);
            mType=9;
        }else {
            mType=10;
        }
        if (mTypeChoice==-1){
            mTvRecharge.setVisibility(View.GONE);
        }else {
            mTvRecharge.setVisibility(View.VISIBLE);
        }
        // A card_type of "1" shows the count layout and its recharge row; any other value, or a
        // null one, shows the balance layout.
        if (Utils.isNotNull(mCard.getCard_type())&&mCard.getCard_type().equals("1")) {
            mFirstLayout.setVisibility(View.GONE);
            mCardRechage.setVisibility(View.GONE);
            mSecondLayout.setVisibility(View.VISIBLE);
            mSecondCardChargeLayout.setVisibility(View.VISIBLE);
            // With coupon_val 5 and an empty unit_val this shows "5点/次"; the count line below
            // falls back to "次" in the same way.
            mTvSecondType.setText(data.getCoupon_val() + (Utils.isNotNull(data.getUnit_val()) ? data.getUnit_val() : "点/次"));
            mTvSecondCardDian.setText(data.getCoupon_num() + (Utils.isNotNull(data.getUnit_num()) ? data.getUnit_num() : "次"));
        }else {
            mFirstLayout.setVisibility(View.VISIBLE);
            mCardRechage.setVisibility(View.VISIBLE);
            mSecondLayout.setVisibility(View.GONE);
            mSecondCardChargeLayout.setVisibility(View.GONE);
            // With val 100 and an empty unit this shows "100点"; the balance line uses the same
            // unit and fallback.
            mTvCardMoney.setText(data.getVal()+(Utils.isNotNull(data.getUnit())?data.getUnit():"点"));
            mTvCardYuMoney.setText(data.getBal()+(Utils.isNotNull(data.getUnit())?data.getUnit():"点"));
        }
    }

    /**
     * Asks the pubInit endpoint for a new token with app key, stamp, sign and device details. On
     * success it stores the new token and token_id and repeats queryCardGet.
     */
    public void token() {
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String client_ver = DeviceUtils.getVersionName(getContext());
        String device_imei = DeviceUtils.getDeviceID(getContext());
        String device_os = AppInterface.DEVICE_OS;
        String passportStr = mConfig.getPassort();
        String urlPath = AppInterface.pubInit();
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("stamp", stamp);
        params.put("sign", sign);
        params.put("client_ver", client_ver);
        params.put("device_imei", device_imei);
        params.put("device_os", device_os);
        // With no passport saved in AppConfig, the fixed AppInterface.MEMBER_PASSPORT is sent
        // instead.
        if (Utils.isNotNull(passportStr)) {
            params.put("member_passport", passportStr);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        Type type = new TypeToken<BaseResponse<RToken>>() {}.getType();
        SethVolleyUtils.post(urlPath, params, type,
                new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> response) {

                        if (response.isSuccessed()) {
                            // The token must be saved before queryCardGet runs, since that method
                            // reads it back from mConfig.
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            queryCardGet();
                        } else {
                            // A refused renewal, and a network error, send CARD_FAIL with no retry.
                            mHandler.sendEmptyMessage(CARD_FAIL);

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mHandler.sendEmptyMessage(CARD_FAIL);
                    }
                });
    }
    /**
     * Any event whose bundle has recharge_type 16 reloads the card, so balances refresh after a
     * recharge made in another screen.
     */
    @Override
    public void onEventMainThread(EventMsg ev) {
        Bundle bundle = ev.data;
        if (bundle.getInt("recharge_type") == 16) {
            queryCardGet();
        }
    }
}
