/*
 * Binds a phone number to the account in one of two modes, chosen by the type argument. Type 11
 * shows the card layout and sends the card id, phone and hashed password through bindCard; type 12
 * shows the login layout and sends the phone and an SMS code through bind. vofitymobile requests
 * the SMS code, and its reply sets Count_Num and starts timeRunable, which ticks the label down
 * once per second through handler. Both bind calls post the parsed JSON to handler: ret_code 0
 * finishes with 20013 and the phone, and 40013, 40010 or 40011 call token with a number naming the
 * call to repeat. onDestroyView stops the countdown thread and drops pending ticks.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机
 */
public class BindPhoneFragment extends BaseQFragment {

    /**
     * These are handler message codes, not durations: TIME is a countdown tick and GET_SMS starts
     * the countdown. DELAY_TIME is only the starting value of Count_Num until an SMS reply
     * replaces it.
     */
    private static final int TIME = 1000;
    private static final int GET_SMS = 1002;
    private static final int DELAY_TIME = 60;

    private RelativeLayout mCardLayout;
    private LinearLayout mLoginLayout;

    /**
     * mNew holds the phone number sent by every request; mCode is sent only by bind, and mPwd only
     * by bindCard.
     */
    private ClearEditText mNew;
    private ClearEditText mCode;
    private EditText mPwd;
    private TextView mDx;
    private SethButton mBind;

    private AppConfig mConfig;

    /**
     * mId is the card id passed to bindCard. mType selects the mode (11 card, 12 login); any other
     * value leaves both layouts as inflated and makes the bind button do nothing after the phone
     * check.
     */
    private String mId;
    private int mType;
    /**
     * Seconds left on the SMS countdown. It is written by timeRunable on its worker thread and
     * read by handler on handler's thread.
     */
    private int Count_Num = DELAY_TIME;
    private Thread mTimeThread;

    public static BaseQFragment newInstance(int type, String card) {
        BaseQFragment fragment = new BindPhoneFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("id", card);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.bind_phone_fragment;
    }

    @Override
    public String getNavTitle() {
        return "绑定手机";
    }

    @Override
    public void initComponent() {
        mNew = (ClearEditText) getView().findViewById(R.id.etnew);
        mCode = (ClearEditText) getView().findViewById(R.id.etcode);
        mDx = (TextView) getView().findViewById(R.id.duanxin);
        mBind = (SethButton) getView().findViewById(R.id.btcommit);
        mCardLayout = (RelativeLayout) getView().findViewById(R.id.card);
        mLoginLayout = (LinearLayout) getView().findViewById(R.id.login);

        mPwd = (EditText) getView().findViewById(R.id.etcard);
    }

    @Override
    public void initData() {
        showNavBar();
        mConfig = AppConfig.getAppConfig(getContext());
        mType = getArguments().getInt("type");
        mId = getArguments().getString("id");

        mBind.addEditText(mNew, mCode);

        if (mType == 11) {
            mCardLayout.setVisibility(View.VISIBLE);
            mLoginLayout.setVisibility(View.GONE);
        } else if (mType == 12) {
            mCardLayout.setVisibility(View.GONE);
            mLoginLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setListener() {
        mBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phone format is checked before either bind path, so no bind request is sent
                // for an invalid number.
                if (!Utils.isMobileNO(mNew.getText().toString().trim())) {
                    Utils.showToast("请输入正确的手机格式");
                    return;
                }

                if (mType == 12) {
                    bind();
                } else if (mType == 11) {
                    bindCard(mId);
                }
            }
        });

        mDx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same format check guards the SMS request, so vofitymobile always receives a
                // number that Utils.isMobileNO accepted.
                if (!Utils.isMobileNO(mNew.getText().toString().trim())) {
                    Utils.showToast("请输入正确的手机格式");
                    return;
                }

                vofitymobile();
            }
        });
    }

    /**
     * Bound to the looper of the thread that creates the fragment. Every view update from the
     * network callbacks and from the countdown thread goes through it.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case TIME:
                    // At 0 or below, the button is re-enabled with its idle label; otherwise it
                    // shows the seconds left, e.g. Count_Num 42 gives "42s".
                    if (Count_Num <= 0) {
                        mDx.setEnabled(true);
                        mDx.setText("免费获取");
                    } else {
                        mDx.setText(Count_Num + "s");

                    }
                    break;
                case GET_SMS:
                    String num = (String) msg.obj;
                    // life must be a decimal string, or Integer.valueOf throws. Example: life "60"
                    // shows "60s" and disables the button. A new timeRunable then counts 59, 58
                    // and on down to 0, and about 60 s later the button is re-enabled.
                    Count_Num = Integer.valueOf(num);
                    mDx.setEnabled(false);
                    mDx.setText(Count_Num + "s");
                    mTimeThread = new Thread(new timeRunable());
                    mTimeThread.start();
                    break;
                // Result of bind. On ret_code "0" the server message is toasted and finishFragment
                // receives 20013 with the trimmed phone under "phone". The three token codes call
                // token(3) so bind runs again, and any other code shows ret_message; a missing key
                // throws JSONException, which is only printed.
                case 10:
                    JSONObject json = (JSONObject) msg.obj;
                    String ret_code;
                    String msg_us;
                    try {
                        ret_code = json.getString("ret_code");
                        if (ret_code.equals("0")) {
                            msg_us = json.getString("ret_message");
                            Utils.showToast(msg_us);

                            Intent intent = new Intent();
                            intent.putExtra("phone", mNew.getText().toString().trim());
                            finishFragment(20013, intent);
                        } else if (json.getString("ret_code").equals("40013") || json.getString("ret_code").equals("40010") || json.getString("ret_code").equals("40011")) {
                            token(3);
                        } else {
                            msg_us = json.getString("ret_message");
                            Utils.showToast(msg_us);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Handles bindCard's result the same way, except that the token codes call
                // token(2) so bindCard runs again with mId.
                case 1:
                    JSONObject json2 = (JSONObject) msg.obj;
                    String ret_code1;
                    String msg_us1;
                    try {
                        ret_code1 = json2.getString("ret_code");
                        if (ret_code1.equals("0")) {
                            msg_us1 = json2.getString("ret_message");
                            Utils.showToast(msg_us1);

                            Intent intent = new Intent();
                            intent.putExtra("phone", mNew.getText().toString().trim());
                            finishFragment(20013, intent);
                        } else if (json2.getString("ret_code").equals("40013") || json2.getString("ret_code").equals("40010") || json2.getString("ret_code").equals("40011")) {
                            token(2);
                        } else {
                            msg_us1 = json2.getString("ret_message");
                            Utils.showToast(msg_us1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Each loop sleeps 1 s, decrements, and posts TIME, then stops at 0. An interrupt ends the
     * countdown.
     */
    private class timeRunable implements Runnable {

        @Override
        public void run() {
            // The loop tests Count_Num before each sleep, so a starting value of 0 or less ends
            // the thread at once without posting any TIME message.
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

    @Override
    public void onDestroyView() {
        // Interrupting the sleep makes timeRunable return. Removing queued TIME and GET_SMS
        // messages keeps handler from touching views after they are destroyed.
        if (mTimeThread != null) {
            mTimeThread.interrupt();
        }
        handler.removeMessages(GET_SMS);
        handler.removeMessages(TIME);
        super.onDestroyView();
    }

    /**
     * Sends card_id, the phone, the MD5 of the trimmed password and a random noncestr. sign1 is
     * computed over the URL params built so far and only then added, so every other field must be
     * put before the getSignValue call.
     */
    public void bindCard(String card) {
        startLoading();
        FinalHttp fh = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("card_id", card);
        params.put("mobile", mNew.getText().toString().trim());
        params.put("pwd", Md5Utils.md5(mPwd.getText().toString().trim()));
        params.put("noncestr", CommonUtil.getRandomString());
        String sign1 = CommonUtil.getSignValue(params.getUrlParams());
        params.put("sign1", sign1);
        // The loading started above ends in either callback; a parsed reply reaches handler with
        // what set to 1.
        fh.post(AppInterface.cardBindMobile(), params, new AjaxCallBack<Object>() {

            @Override
            public void onSuccess(Object t, Object... values) {
                super.onSuccess(t, values);
                // An empty body posts nothing to the handler, so no toast appears. An unparsable
                // body shows the parse error. endLoading still runs.
                if (t != null && !"".equals(t.toString())) {
                    String json = new String(t.toString());
                    try {
                        JSONObject json_text = new JSONObject(json);
                        Message msg = new Message();
                        msg.obj = json_text;
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        Utils.showToast(e.toString());
                    }
                }
                endLoading();
            }

            @Override
            public void onFailure(Exception t, Object... values) {
                super.onFailure(t, values);
                Utils.showToast(t.toString());
                endLoading();
            }

        });
    }

    /**
     * Login-mode bind: sends type "1", the phone and the SMS code, signed the same way as
     * bindCard. The parsed reply goes to handler with what 10, and empty or unparsable bodies are
     * treated as in bindCard.
     */
    public void bind() {
        startLoading();
        FinalHttp fh = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("type", "1");
        params.put("mobile", mNew.getText().toString().trim());
        params.put("code", mCode.getText().toString().trim());
        params.put("noncestr", CommonUtil.getRandomString());
        String sign1 = CommonUtil.getSignValue(params.getUrlParams());
        params.put("sign1", sign1);
        fh.post(AppInterface.memberSetMobile(), params, new AjaxCallBack<Object>() {

            @Override
            public void onSuccess(Object t, Object... values) {
                super.onSuccess(t, values);
                if (t != null && !"".equals(t.toString())) {
                    String json = new String(t.toString());
                    try {
                        JSONObject json_text = new JSONObject(json);
                        Message msg = new Message();
                        msg.obj = json_text;
                        msg.what = 10;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        Utils.showToast(e.toString());
                    }
                }
                endLoading();
            }

            @Override
            public void onFailure(Exception t, Object... values) {
                super.onFailure(t, values);
                Utils.showToast(t.toString());
                endLoading();
            }

        });
    }

    /**
     * Requests an SMS code for the phone, using service id BIND_PHONE_CODE. A successful reply
     * posts the code's life as GET_SMS to start the countdown, and the token codes call token(1)
     * to repeat this request.
     */
    public void vofitymobile() {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        String phoneString = mNew.getText().toString().trim();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("mobile", phoneString);
        params.put("service_id", AppInterface.BIND_PHONE_CODE);

        Type type = new TypeToken<BaseResponse<MessageToken>>() {
        }.getType();
        Response.Listener<BaseResponse<MessageToken>> listener =
                new Response.Listener<BaseResponse<MessageToken>>() {
                    @Override
                    public void onResponse(BaseResponse<MessageToken> response) {
                        if (response.isSuccessed()) {
                            Message msg = handler.obtainMessage();
                            msg.obj = response.getData().getLife();
                            msg.what = GET_SMS;
                            msg.sendToTarget();
                        } else if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                            token(1);
                        } else {
                            Utils.showToast(response.getRet_message());
                        }
                        // endLoading runs after every reply handled here, including the one that
                        // starts a token refresh; the repeated vofitymobile starts loading again.
                        endLoading();
                    }
                };

        mQueryRequest = SethVolleyUtils.post(AppInterface.memberCode(), params, type, listener, errorListener);
    }

    /**
     * Fetches a new token from pubInit, stores it in mConfig, then repeats the call named by type:
     * 1 is vofitymobile, 2 is bindCard(mId), 3 is bind, and other values only store the token. A
     * non-success reply does nothing, and a network error shows the error text.
     */
    public void token(final int type) {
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
        // A stored passport is sent when present; otherwise AppInterface.MEMBER_PASSPORT is used.
        if (Utils.isNotNull(passport)) {
            params.put("member_passport", passport);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }

        Type astype = new TypeToken<BaseResponse<RToken>>(){}.getType();
        Response.Listener<BaseResponse<RToken>> responseListener = new Response.Listener<BaseResponse<RToken>>() {

            @Override
            public void onResponse(BaseResponse<RToken> baseResponse) {
                if (baseResponse.isSuccessed()) {
                    // The token is stored before the repeat, because each repeated method reads
                    // token and token_id from mConfig.
                    mConfig.setToken(baseResponse.getData().getToken().getToken());
                    mConfig.setToken_id(baseResponse.getData().getToken().getToken_id());

                    if (type == 1) {
                        vofitymobile();
                    } else if (type == 2) {
                        bindCard(mId);
                    } else if (type == 3) {
                        bind();
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Utils.showToast(volleyError.toString());
            }
        };
        SethVolleyUtils.post(AppInterface.pubInit(), params, astype, responseListener, errorListener);

    }
}
