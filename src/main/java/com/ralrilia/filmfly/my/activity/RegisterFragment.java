/*
 * Registration screen that collects a phone number, password, nickname and SMS code, asks the
 * server for a verification code and then submits the registration over Volley. When a code
 * request succeeds, the server's life value goes to the main-thread handler. The handler disables
 * the SMS label and starts a worker thread that lowers the shared Count_Num once a second, posting
 * a TIME message each time, until the count reaches zero. If either request returns 40013, 40010
 * or 40011, token is called with 1 or 2; it fetches a fresh token through pubInit, stores it in
 * AppConfig and repeats the same request. onDestroyView interrupts the countdown thread and drops
 * queued handler messages.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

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
import com.ralrilia.filmfly.base.utils.Md5Utils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.ClearEditText;
import com.ralrilia.filmfly.base.widget.SethButton;
import com.ralrilia.filmfly.my.entity.MessageToken;

import java.util.HashMap;
import java.util.Map;

public class RegisterFragment extends BaseQFragment {

    private ClearEditText mPhone, mPasswd, mNick, mYZM;
    private SethButton mSethBtn;
    private TextView mDx, mContract;
    private CheckBox mCheckBox;
    private AppConfig mConfig;
    /**
     * Seconds left before the SMS label can be used again. Each successful code request overwrites
     * it with the server's life value; the worker thread decrements it and the handler reads it.
     */
    private int Count_Num = 60;
    private final static int DELAY_TIME = 60;
    /**
     * Message.what code the handler uses to start a countdown after a code request succeeds.
     */
    private final static int GET_SMS = 1002;
    /**
     * Also a Message.what code, one per countdown tick, not a duration; the one-second sleep in
     * timeRunable is written separately.
     */
    private final static int TIME = 1000;
    /**
     * Holds the most recent countdown thread so that onDestroyView can interrupt it.
     */
    private Thread mTimeThread;

    /**
     * Attaches an empty Bundle so getArguments is non-null.
     */
    public static BaseQFragment newInstance() {

        BaseQFragment newFragment = new RegisterFragment();
        Bundle bundle = new Bundle();
        newFragment.setArguments(bundle);

        return newFragment;
    }

    @Override
    public void initComponent() {
        mPhone = (ClearEditText) getView().findViewById(R.id.ph);
        mPasswd = (ClearEditText) getView().findViewById(R.id.passwd);
        mNick = (ClearEditText) getView().findViewById(R.id.nick);
        mYZM = (ClearEditText) getView().findViewById(R.id.yanzhengma);
        mCheckBox = (CheckBox) getView().findViewById(R.id.checkbox);
        mSethBtn = (SethButton) getView().findViewById(R.id.register_fragment_phone);
        mDx = (TextView) getView().findViewById(R.id.duanxin);
        mContract = (TextView) getView().findViewById(R.id.user_actile);

        // The agreement box starts checked and the submit button starts disabled; initData then
        // hands the input fields to the button.
        mCheckBox.setChecked(true);
        mSethBtn.setEnabled(false);
    }

    @Override
    public void initData() {
        showNavBar();
        mConfig = AppConfig.getAppConfig(getContext());
        // Registers all four inputs with the button; the checkbox listener makes this same call
        // again when the box is re-checked.
        mSethBtn.addEditText(mPhone, mPasswd, mNick, mYZM);
    }

    @Override
    public void setListener() {
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking disables the button directly. Re-checking does not enable it; it
                // registers the fields with the button again, so the button's own logic decides
                // its state.
                if (isChecked) {
                    buttonView.setChecked(isChecked);
                    mSethBtn.addEditText(mPhone, mPasswd, mNick, mYZM);
                } else {
                    mSethBtn.setEnabled(isChecked);
                }
            }
        });

        mSethBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone is checked first, then the trimmed password length must lie in 6..20
                // inclusive. For example, a 5-character password shows the range toast, while 20
                // characters go on to register.
                if (Utils.isMobileNO(mPhone.getText().toString().trim())) {
                    if (mPasswd.getText().toString().trim().length() >= 6 && mPasswd.getText().toString().trim().length() <= 20) {
                        register();
                    } else {
                        Utils.showToast("密码长度不在范围之内");
                    }
                } else {
                    Utils.showToast("请输入正确的手机格式");
                }
            }
        });

        mDx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the phone format is checked before asking for a code.
                if (Utils.isMobileNO(mPhone.getText().toString().trim())) {
                    verifyMobile();
                } else {
                    Utils.showToast("请输入正确的手机格式");
                }
            }
        });

        mContract.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(UserAgreement.newInstance(0));
            }
        });

    }

    /**
     * Sends token, token_id, mobile and the registration service id to memberCode. On success the
     * countdown is passed to the handler; on a token error code it refreshes the token and then
     * runs this method again.
     */
    public void verifyMobile() {

        startLoading();

        final String token = mConfig.getToken();
        final String token_id = mConfig.getToken_id();
        final String phone = mPhone.getText().toString().trim();

        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("mobile", phone);
        params.put("service_id", AppInterface.REGIST_CODE);

        mQueryRequest = SethVolleyUtils.post(AppInterface.memberCode(), params, new TypeToken<BaseResponse<MessageToken>>() {
        }.getType(), new Response.Listener<BaseResponse<MessageToken>>() {
            @Override
            public void onResponse(BaseResponse<MessageToken> response) {
                if (response.isSuccessed()) {
                    // The life value travels as the message obj; handleMessage parses it with
                    // Integer.valueOf, so a value that is not numeric would throw there.
                    Message message = handler.obtainMessage();
                    message.obj = response.getData().getLife();
                    message.what = GET_SMS;
                    message.sendToTarget();

                } else {

                    // These three codes send the flow to token(1), which calls verifyMobile again
                    // once a new token is stored. Any other failure shows the server's message.
                    if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                        token(1);
                    } else {
                        Utils.showToast(response.getRet_message());
                    }

                }

                // Loading ends on every response; a retry after a token refresh calls startLoading
                // again itself.
                endLoading();
            }
        }, errorListener);

    }


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case GET_SMS:
                    String data = (String) msg.obj;
                    // For example, life "60" sets Count_Num to 60 and the label shows "60s" at
                    // once.
                    Count_Num = Integer.valueOf(data);

                    // Disabling the label blocks new code requests while the countdown runs.
                    mDx.setEnabled(false);
                    mDx.setText(Count_Num + "s");

                    // Keeps a reference to the new thread so onDestroyView can stop it.
                    mTimeThread = new Thread(new timeRunable());
                    mTimeThread.start();
                    break;
                case TIME:
                    // The last tick arrives with Count_Num at 0; it re-enables the label and
                    // restores its idle text.
                    if(Count_Num <= 0){
                        mDx.setEnabled(true);
                        mDx.setText("免费获取");
                    }else{
                        mDx.setText(Count_Num + "s");
                    }
                    break;
            }
        }
    };

    /**
     * Loops while Count_Num is positive: it sleeps one second, decrements, then posts TIME.
     * Starting from 3, it posts ticks at 2, 1 and 0, and the 0 tick re-enables the label.
     */
    private class timeRunable implements Runnable {

        @Override
        public void run() {
            while (Count_Num > 0) {
                try {
                    Thread.sleep(1000);
                    Count_Num--;
                    Message message = handler.obtainMessage();
                    message.what = TIME;
                    message.sendToTarget();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Sends the phone, code and nickname as trimmed text, with the password sent as the MD5 of its
     * trimmed text. Success closes the fragment; a token error code refreshes the token and calls
     * this method again through token(2).
     */
    public void register() {

        startLoading();

        final String token = mConfig.getToken();
        final String token_id = mConfig.getToken_id();
        final String phone = mPhone.getText().toString().trim();
        final String code = mYZM.getText().toString().trim();
        final String pwd = Md5Utils.md5(mPasswd.getText().toString().trim());
        final String nick = mNick.getText().toString().trim();

        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("mobile", phone);
        params.put("code", code);
        params.put("pwd", pwd);
        params.put("nick", nick);

        mQueryRequest = SethVolleyUtils.post(AppInterface.memberReg(), params, new TypeToken<BaseResponse<MessageToken>>() {
        }.getType(), new Response.Listener<BaseResponse<MessageToken>>() {
            @Override
            public void onResponse(BaseResponse<MessageToken> response) {
                if (response.isSuccessed()) {
                    finishFragment();
                } else {

                    if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                        token(2);
                    } else {
                        Utils.showToast(response.getRet_message());
                    }
                }

                endLoading();
            }
        }, errorListener);

    }


    /**
     * Builds the pubInit parameters from a timestamp, signature, app version and device id. It
     * uses the stored passport when Utils.isNotNull accepts it and the default passport constant
     * otherwise. On success it saves the new token pair and replays the request named by type: 1
     * for verifyMobile, 2 for register. Any other type only saves the token.
     */
    public void token(final int type) {
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String client_ver = DeviceUtils.getVersionName(getContext());
        String device_imei = DeviceUtils.getDeviceID(getContext());
        String member_passport = mConfig.getPassort();


        Map<String, String> tokenParams = new HashMap<>();
        tokenParams.put("app_key", AppInterface.APP_KEY);
        tokenParams.put("stamp", stamp);
        tokenParams.put("sign", sign);
        tokenParams.put("client_ver", client_ver);
        tokenParams.put("device_imei", device_imei);
        tokenParams.put("device_os", AppInterface.DEVICE_OS);

        if (Utils.isNotNull(member_passport)) {
            tokenParams.put("member_passport", member_passport);
        } else {
            tokenParams.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }

        SethVolleyUtils.post(AppInterface.pubInit(), tokenParams, new TypeToken<BaseResponse<RToken>>() {
        }.getType(), new Response.Listener<BaseResponse<RToken>>() {

            @Override
            public void onResponse(BaseResponse<RToken> response) {
                // A response that is not successful is ignored; loading has already ended in the
                // caller.
                if (response.isSuccessed()) {

                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());


                    switch (type){
                        case 1:// fasong duanxin
                            verifyMobile();
                            break;
                        case 2:// zhuce
                            register();
                            break;
                    }

                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors go to the fragment's shared errorListener.
                errorListener.onErrorResponse(error);
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (mTimeThread != null) {
            // The interrupt makes Thread.sleep throw, so timeRunable returns.
            mTimeThread.interrupt();
        }
        // Removes pending GET_SMS and TIME messages so none of them reach the views after they are
        // gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }


    @Override
    public int getContentViewResource() {
        return R.layout.register;
    }

    @Override
    public String getNavTitle() {
        return "用户注册";
    }

}
