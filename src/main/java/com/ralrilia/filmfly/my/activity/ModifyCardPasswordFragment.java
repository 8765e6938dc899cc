/*
 * Lets a user set a new password for the card whose id the fragment receives as an argument. The
 * user first asks for an SMS verification code, then posts the new password and the code with the
 * card id. Both requests are signed and hand their outcome to one Handler, which runs on the
 * thread that created the fragment and updates the UI: it finishes the fragment, shows toasts, or
 * counts down on the code button. A ret_code from the token-expiry group triggers a token refresh
 * that stores the new token and repeats the original request. The countdown runs on a worker
 * thread that shares Count_Num with the Handler, and onDestroyView stops it.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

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
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.ClearEditText;
import com.ralrilia.filmfly.base.widget.SethButton;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * initData and setListener use the views looked up in initComponent, so initComponent has to run
 * before them.
 */
public class ModifyCardPasswordFragment extends BaseQFragment {
    private ClearEditText mYZMEditText;
    private TextView mFree;
    private ClearEditText mPasswordEditText;
    private ClearEditText mPhoneEditText;
    private SethButton mFindBtn;
    private AppConfig mConfig;
    /**
     * Card id from the arguments, sent as card_id in both the SMS request and the password
     * request.
     */
    private String mId;
    private String mPhone;


    /**
     * Stores the phone and id under the keys that initData reads back. A null or empty phone
     * leaves the phone field empty and editable.
     */
    public static BaseFragment newInstance(String phone, String id) {
        BaseFragment fragment = new ModifyCardPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("phone", phone);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void initComponent() {
        mYZMEditText = (ClearEditText) getView().findViewById(R.id.yanzhengma);
        mFree = (TextView) getView().findViewById(R.id.free_message);
        mPasswordEditText = (ClearEditText) getView().findViewById(R.id.pwd);
        mFindBtn = (SethButton) getView().findViewById(R.id.find);
        mPhoneEditText = (ClearEditText) getView().findViewById(R.id.phone);

    }

    @Override
    public void initData() {
        showNavBar();
        mConfig = AppConfig.getAppConfig(getContext());
        mId = getArguments().getString("id");
        mPhone = getArguments().getString("phone");
        if (Utils.isNull(mPhone)) {
            mPhoneEditText.setText("");
            mPhoneEditText.setEnabled(true);
        } else {
            // Masks the middle of the number. An 11-character number keeps characters 0 to 2 and 7
            // to 10 around four asterisks, so the result is still 11 characters long. The number
            // needs at least seven characters, or substring throws.
            StringBuilder phone = new StringBuilder(mPhone.substring(0, 3));
            phone.append("****").append(mPhone.substring(7, mPhone.length()));
            mPhoneEditText.setText(phone.toString());
            // A prefilled, masked number is locked so it cannot be edited.
            mPhoneEditText.setEnabled(false);

        }

        mFindBtn.addEditText(mYZMEditText, mPasswordEditText);
    }


    @Override
    public void setListener() {
        mFindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = mPasswordEditText.getText().toString().trim();
                // The keyboard is hidden before validation, so it closes even when nothing is
                // sent.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
                // An empty password returns with no toast.
                if (Utils.isNull(pwd)) {
                    return;
                }
                // A password rejected by CommonUtil.checkPasswordDitigs shows a toast asking for
                // six digits, and no request is made.
                if (!CommonUtil.checkPasswordDitigs(pwd)) {
                    Utils.showToast("输入6位纯数字");
                    return;
                }
                post();
            }
        });

        mFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                verifyMobile();
            }
        });

    }


    /**
     * All message codes share one Handler, so they must stay distinct: 0 and 1 here, 1002 and 1003
     * for SMS, and 1000 for timer ticks.
     */
    private final int FIND_SUCCESS = 0;
    private final int FIND_FAIL = 1;
    /**
     * The length of the countdown in ticks. Each tick sleeps TIME milliseconds, so 180 ticks make
     * three minutes.
     */
    private final int DELAY_TIME = 180;
    /**
     * Written by the timer thread and by the SMS branch and onDestroyView, and read by the Handler
     * for the label.
     */
    private int Count_Num = DELAY_TIME;
    private Thread mTimeThread;
    /**
     * Serves as both the tick length in milliseconds and the what code of tick messages.
     */
    private final int TIME = 1000;


    public void post() {
        // Loading is ended in both callbacks, whatever the result.
        startLoading();
        FinalHttp http = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("card_id", mId);
        // The password and code are read from the fields at send time, so a retry after a token
        // refresh sends whatever the fields hold by then.
        params.put("new", mPasswordEditText.getText().toString().trim());
        params.put("code", mYZMEditText.getText().toString().trim());
        params.put("noncestr", CommonUtil.getRandomString());
        // sign1 is computed from the parameters already put, so it has to be added last; a
        // parameter added after it would not be covered.
        params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
        http.post(AppInterface.cardPwd2(), params, new AjaxCallBack<Object>() {

            @Override
            public void onSuccess(Object t, Object... params) {
                super.onSuccess(t, params);
                // A null or empty body sends no message, and a non-JSON body reports a failure.
                // The loading indicator is still ended.
                if (t != null && !"".equals(t.toString())) {
                    String s = new String(t.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        Message msg = new Message();
                        msg.obj = jsonObject;
                        msg.what = FIND_SUCCESS;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        handler.sendEmptyMessage(FIND_FAIL);
                    }
                }
                endLoading();
            }

            @Override
            public void onFailure(Exception arg0, Object... params) {
                super.onFailure(arg0, params);
                // A transport failure shows the generic failure toast.
                handler.sendEmptyMessage(FIND_FAIL);
                endLoading();
            }
        });
    }


    private final int GET_SMS = 1002;
    private final int GET_SMS_FAIL = 1003;
    /**
     * Created with no Looper argument, so it handles messages on the thread that constructed the
     * fragment; the timer thread only posts to it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case FIND_SUCCESS:
                    JSONObject plan = (JSONObject) msg.obj;
                    try {
                        // ret_code is compared as a string, and "0" means the password was
                        // changed.
                        if (plan.getString("ret_code").equals("0")) {  //修改成功
                            finishFragment(20011);
                        } else if (plan.getString("ret_code").equals("40013") || plan.getString("ret_code").equals("40010") || plan.getString("ret_code").equals("40011")) {   //token过期
                            token(2);

                        } else {
                            // Any other code shows the server's ret_message.
                            Utils.showToast(plan.getString("ret_message"));   //失败弹出提示
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case TIME:
                    // When the count reaches 0 the button is enabled again and its text reset;
                    // otherwise the label shows the seconds left.
                    if (Count_Num <= 0) {

                        mFree.setEnabled(true);
                        mFree.setText("获取验证码");
                    } else {
                        mFree.setText(Count_Num + "s");
                    }

                    break;

                case GET_SMS:   //发送验证码
                    JSONObject j = (JSONObject) msg.obj;
                    try {
                        if (j.getString("ret_code").equals("0")) {
                            mFree.setEnabled(false);
                            // The count resets to 180 and the label shows "180s". The new thread
                            // then lowers it once per second, so the labels run 179s, 178s and so
                            // on down to the reset at 0.
                            Count_Num = DELAY_TIME;
                            mFree.setText(Count_Num + "s");
                            mTimeThread = new Thread(new timeRunable());
                            mTimeThread.start();
                        } else if (j.getString("ret_code").equals("40013") || j.getString("ret_code").equals("40010") || j.getString("ret_code").equals("40011")) {   //token过期
                            // Type 1 makes the refresh repeat verifyMobile.
                            token(1);
                        } else {
                            Utils.showToast(j.getString("ret_message"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;


                case FIND_FAIL:
                    Utils.showToast("修改密码失败");
                    break;

                case GET_SMS_FAIL:
                    Utils.showToast("获取验证码失败");
                    break;

                default:
                    break;
            }
        }

        ;
    };

    /**
     * Ticks once per TIME milliseconds until Count_Num is 0, posting a TIME message after each
     * decrement so the Handler redraws the label.
     */
    private class timeRunable implements Runnable {

        @Override
        public void run() {
            while (Count_Num > 0) {
                try {
                    Thread.sleep(TIME);
                    // Decrements after the sleep, so the first label change comes one second after
                    // the start.
                    Count_Num--;
                    Message msg = handler.obtainMessage();
                    msg.what = TIME;
                    msg.sendToTarget();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * 获取短信验证码
     */
    public void verifyMobile() {
        // Sends only the credentials and card id; the result arrives as GET_SMS or GET_SMS_FAIL on
        // the Handler.
        startLoading();
        FinalHttp http = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("card_id", mId);
        params.put("noncestr", CommonUtil.getRandomString());
        // Signed the same way as in post(), with sign1 added last over the parameters already put.
        params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
        http.post(AppInterface.cardPwdcode(), params, new AjaxCallBack<Object>() {

            @Override
            public void onSuccess(Object t, Object... params) {
                super.onSuccess(t, params);
                // A null or empty body sends no message, so neither a toast nor the countdown
                // starts.
                if (t != null && !"".equals(t.toString())) {
                    String s = new String(t.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        Message msg = new Message();
                        msg.obj = jsonObject;
                        msg.what = GET_SMS;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        handler.sendEmptyMessage(GET_SMS_FAIL);
                    }
                }
                endLoading();

            }

            @Override
            public void onFailure(Exception arg0, Object... params) {
                super.onFailure(arg0, params);
                handler.sendEmptyMessage(GET_SMS_FAIL);
                endLoading();
            }
        });
    }

    /**
     * 获取Token
     */
    public void token(final int type) {
        // type selects the request to repeat after a successful refresh: 1 for verifyMobile and 2
        // for post. It also selects the failure message on error.
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String device_ver = DeviceUtils.getVersionName(getContext());
        String device_imei = DeviceUtils.getDeviceID(getContext());
        String member_passport = mConfig.getPassort();
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_key", AppInterface.APP_KEY);
        map.put("stamp", stamp);
        map.put("sign", sign);
        map.put("client_ver", device_ver);
        map.put("device_imei", device_imei);
        map.put("device_os", AppInterface.DEVICE_OS);
        // Without a stored passport, the refresh uses AppInterface.MEMBER_PASSPORT.
        if (Utils.isNotNull(member_passport)) {
            map.put("member_passport", member_passport);
        } else {
            map.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }

        SethVolleyUtils.post(AppInterface.pubInit(), map, new TypeToken<BaseResponse<RToken>>() {
        }.getType(), new com.android.volley.Response.Listener<BaseResponse<RToken>>() {

            @Override
            public void onResponse(BaseResponse<RToken> response) {
                // If the refresh is not successful, nothing is retried and no message is shown.
                // If the request fails, the matching failure message is shown.
                if (response.isSuccessed()) {
                    // Both values are written into mConfig before the retry, because the retried
                    // request reads its token from there.
                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    if (type == 1) {
                        verifyMobile();
                    } else if (type == 2) {
                        post();
                    }
                }
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Error messages go through the Handler like the other outcomes, so the toast is
                // shown on the Handler's thread.
                handler.sendEmptyMessage(type == 1 ? GET_SMS_FAIL : FIND_FAIL);
            }

        });
    }

    @Override
    public void onDestroyView() {
        // Zeroing the count first makes the timer loop exit after the interrupt instead of
        // sleeping again.
        Count_Num = 0;
        if (mTimeThread != null) {
            mTimeThread.interrupt();
        }
        // Drops ticks that are already queued, so no label update runs after the view is gone.
        handler.removeMessages(TIME);
        super.onDestroyView();
    }

    @Override
    public int getContentViewResource() {
        return R.layout.modify_card_password_fragment;
    }

    @Override
    public String getNavTitle() {
        return "修改卡密码";
    }
}
