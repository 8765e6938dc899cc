/*
 * Runs a change-password form that is protected by an SMS code. Tapping the code link calls
 * verifyMobile(), and a successful reply starts a background countdown thread. That thread posts
 * one tick per second to the shared handler, which keeps the link disabled until the count reaches
 * zero. Tapping the submit button checks the password locally, then post() sends a signed form.
 * Every network reply is routed through the handler or the token callback. When the server reports
 * an expired credential (40010, 40011 or 40013), token() fetches a new token and repeats the
 * request that failed.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class ModifyPassword extends BaseQFragment {

    private int mType;
    private String mId;

    /**
     * Message codes that post() uses to hand its parsed reply to the handler.
     */
    private final int FIND_SUCCESS = 0;
    private final int FIND_FAIL = 1;

    private ClearEditText mYZMEditText, mPasswordEditText, mPhoneEditText;
    private TextView mFree;
    private SethButton mFindBtn;

    private AppConfig mConfig;
    /**
     * Default countdown length in seconds. Count_Num is replaced by the server-supplied lifetime
     * before the countdown thread starts.
     */
    private final int DELAY_TIME = 180;
    private int Count_Num = DELAY_TIME;
    /**
     * Sleep interval of the countdown thread, in milliseconds. Its value also equals the tick
     * message code 1000, so handler.removeMessages(TIME) in onDestroyView clears any queued ticks.
     */
    private final int TIME = 1000;// 1s
    private final int GET_SMS = 1002;
    private final int GET_SMS_FAIL = 1003;
    private Thread mTimeThread;

    private String mPhone;

    /**
     * The three arguments are read back in initData. A null or empty phone leaves the phone field
     * editable, so the user must type the number.
     */
    public static BaseQFragment newInstance(int type, String id, String phone) {
        BaseQFragment myCollectFragment = new ModifyPassword();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("id", id);
        bundle.putString("phone", phone);
        myCollectFragment.setArguments(bundle);
        return myCollectFragment;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.modify_password_fragment;
    }

    @Override
    public String getNavTitle() {
        return "修改密码";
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
        mType = getArguments().getInt("type");
        mId = getArguments().getString("id");
        mPhone = getArguments().getString("phone");
        if (Utils.isNotNull(mPhone)) {
            // Masks the middle digits for display. For example, "12345678901" becomes
            // "123****8901". The string needs at least 7 characters, otherwise substring throws.
            String phone = mPhone.substring(0, 3) + "****" + mPhone.substring(7, mPhone.length());
            mPhoneEditText.setText(phone);
            // Disabling the field marks that mPhone already holds the real number. The click
            // handlers check isEnabled() so they never read the masked text back from the field.
            mPhoneEditText.setEnabled(false);
        } else {
            mPhoneEditText.setEnabled(true);
        }
        mFindBtn.addEditText(mYZMEditText, mPasswordEditText, mPhoneEditText);
    }

    /**
     * Countdown loop that runs off the main thread. It sleeps one second, decrements the shared
     * Count_Num, and posts message 1000 so the handler can update the label on its own thread. It
     * ends when the count reaches zero or the thread is interrupted.
     */
    private class timeRunable implements Runnable {
        public void run() {
            while (true) {
                while (Count_Num > 0) {
                    try {
                        Thread.sleep(TIME);
                        Count_Num--;
                        Message msg = handler.obtainMessage();
                        msg.what = 1000;
                        msg.sendToTarget();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        // Returning here is what lets the interrupt() in onDestroyView stop the
                        // loop.
                        return;
                    }
                }
                return;
            }
        }

    }

    @Override
    public void onDestroyView() {
        // Stops the countdown and drops pending countdown messages so nothing touches views after
        // they are torn down.
        if (mTimeThread != null) {
            mTimeThread.interrupt();
        }
        handler.removeMessages(GET_SMS);
        handler.removeMessages(TIME);
        super.onDestroyView();
    }

    /**
     * Every network callback and the countdown thread post here, so each UI change and each
     * reaction to a reply runs on the handler's thread.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case FIND_SUCCESS: {
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        endLoading();
                        // A ret_code of "0" closes the fragment with result 20011. The three
                        // expiry codes refresh the token and resubmit through token(1). Any other
                        // code shows the server's ret_message.
                        if (obj.getString("ret_code").equals("0")) {
                            finishFragment(20011);
                        } else if (obj.getString("ret_code").equals("40013") || obj.getString("ret_code").equals("40010") || obj.getString("ret_code").equals("40011")) {
                            token(1);
                        } else {
                            Utils.showToast(obj.getString("ret_message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case FIND_FAIL: {
                    break;
                }
                case 1000: {
                    // Each tick shows the seconds left. At zero the link is re-enabled and its
                    // original text is restored.
                    if (Count_Num <= 0) {
                        mFree.setEnabled(true);
                        mFree.setText("获取验证码");
                    } else {
                        mFree.setText(Count_Num + "s");
                    }
                    break;
                }
                case 1001:
                    break;
                case GET_SMS: {
                    endLoading();
                    mFree.setEnabled(false);
                    // The server lifetime arrives as a decimal string. For example, "60" sets
                    // Count_Num to 60, and the first tick one second later shows "59s". The link
                    // stays disabled meanwhile, so a second code request cannot start a second
                    // countdown.
                    Count_Num = Integer.valueOf((String) msg.obj);
                    mTimeThread = new Thread(new timeRunable());
                    mTimeThread.start();
                    break;
                }
                case GET_SMS_FAIL: {
                    break;
                }
                // Reply from query(). It is handled like FIND_SUCCESS but retries with token(2).
                // Loading is not ended here because query's own callback ends it.
                case 2: {
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        if (obj.getString("ret_code").equals("0")) {
                            finishFragment(20011);
                        } else if (obj.getString("ret_code").equals("40013") || obj.getString("ret_code").equals("40010") || obj.getString("ret_code").equals("40011")) {
                            token(2);
                        } else {
                            Utils.showToast(obj.getString("ret_message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    @Override
    public void setListener() {
        mFindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty, then length, then format. The request is only sent
                // if all three pass.
                String pwd = mPasswordEditText.getText().toString().trim();
                CommonUtil.hide(getContext(), mFindBtn);
                // The phone is read from the field only when it is editable, since a disabled
                // field shows the masked number.
                if (mPhoneEditText.isEnabled()) {
                    mPhone = mPhoneEditText.getText().toString().trim();
                }
                // An empty password aborts without any message.
                if (Utils.isNull(pwd)) {
                    return;
                }
                // Accepts 6 to 20 characters inclusive. For example, a 5-character password shows
                // the length toast and stops.
                if (!(pwd.length() >= 6 && pwd.length() <= 20)) {
                    Utils.showToast("密码长度应在6~20位范围内");
                    return;
                }
                if (!CommonUtil.checkPassword(pwd)) {
                    Utils.showToast("密码格式有误!");
                    return;
                }
                post();
            }
        });
        mFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same phone source rule as the submit button. The number must pass
                // Utils.isMobileNO before a code is requested.
                if (mPhoneEditText.isEnabled()) {
                    mPhone = mPhoneEditText.getText().toString().trim();
                }
                if (!Utils.isMobileNO(mPhone)) {
                    Utils.showToast("请输入正确的手机格式");
                    return;
                }
                verifyMobile();
            }
        });
    }

    /**
     * Sends the new password, SMS code and phone number as a signed form post with type "2", using
     * the stored token pair.
     */
    public void post() {
        startLoading();
        FinalHttp fh = new FinalHttp();
        AjaxParams ajaxParams = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        ajaxParams.put("app_key", AppInterface.APP_KEY);
        ajaxParams.put("token", token);
        ajaxParams.put("token_id", token_id);
        ajaxParams.put("type", "2");
        // Only the MD5 digest of the trimmed password is sent, never the plain text.
        ajaxParams.put("pwd", Md5Utils.md5(mPasswordEditText.getText().toString().trim()));
        ajaxParams.put("code", mYZMEditText.getText().toString().trim());
        ajaxParams.put("mobile", mPhone);
        // A random noncestr is added first so it is part of the signed string. sign1 is added only
        // after signing, so it is not covered by its own signature.
        String noncestr = CommonUtil.getRandomString();
        ajaxParams.put("noncestr", noncestr);
        String sign = CommonUtil.getSignValue(ajaxParams.getUrlParams());
        ajaxParams.put("sign1", sign);
        fh.post(AppInterface.memberSetPwd(), ajaxParams, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o, Object... objects) {
                super.onSuccess(o, objects);
                if (!"".equals(o.toString()) && o != null) {
                    String result = new String(o.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // The parsed JSON goes to the handler as FIND_SUCCESS, and the handler
                        // ends the loading state.
                        Message message = new Message();
                        message.obj = jsonObject;
                        message.what = FIND_SUCCESS;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        // A body that is not valid JSON ends loading here and shows the exception
                        // text.
                        endLoading();
                        Utils.showToast(e.toString());
                    }
                }
            }

            @Override
            public void onFailure(Exception e, Object... objects) {
                super.onFailure(e, objects);
                // Network failure sends FIND_FAIL, which the handler ignores, then clears the
                // loading indicator.
                handler.sendEmptyMessage(FIND_FAIL);
                endLoading();
            }
        });
    }

    /**
     * 获取验证码
     */
    public void verifyMobile() {
        // Requests an SMS code for mPhone with service FIND_PHONE_CODE. The request is kept in
        // mQueryRequest.
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        String phone = mPhone;
        Map<String, String> map = AppInterface.getParams();
        map.put("token_id", token_id);
        map.put("token", token);
        map.put("mobile", phone);
        map.put("service_id", AppInterface.FIND_PHONE_CODE);
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberCode(), map, new TypeToken<BaseResponse<MessageToken>>() {
        }.getType(), new Response.Listener<BaseResponse<MessageToken>>() {
            @Override
            public void onResponse(BaseResponse<MessageToken> response) {
                if (response.isSuccessed()) {
                    Message msg = handler.obtainMessage();
                    // The code's lifetime string becomes the countdown length in the GET_SMS case.
                    msg.obj = response.getData().getLife();
                    msg.what = GET_SMS;
                    msg.sendToTarget();
                } else if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                    token(3);
                } else {
                    Utils.showToast(response.getRet_message());
                }
                // Loading ends here for every parsed reply. Transport errors go to errorListener
                // instead.
                endLoading();
            }
        }, errorListener);
    }

    /**
     * Posts only the credential fields to the same set-password endpoint. The reply comes back to
     * the handler as message 2.
     */
    public void query() {
        startLoading();
        FinalHttp fh = new FinalHttp();
        AjaxParams ajaxParams = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        ajaxParams.put("app_key", AppInterface.APP_KEY);
        ajaxParams.put("token", token);
        ajaxParams.put("token_id", token_id);
        String noncestr = CommonUtil.getRandomString();
        ajaxParams.put("noncestr", noncestr);
        String sign = CommonUtil.getSignValue(ajaxParams.getUrlParams());
        ajaxParams.put("sign1", sign);
        fh.post(AppInterface.memberSetPwd(), ajaxParams, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o, Object... objects) {
                super.onSuccess(o, objects);
                if (!"".equals(o.toString()) && o != null) {
                    String result = new String(o.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Message message = new Message();
                        message.obj = jsonObject;
                        message.what = 2;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                    }
                }
                endLoading();
            }

            @Override
            public void onFailure(Exception e, Object... objects) {
                super.onFailure(e, objects);
                Utils.showToast(e.toString());
                endLoading();
            }
        });
    }

    /**
     * 获取令牌
     */
    public void token(final int t) {
        // Asks the init endpoint for a fresh token pair. The request carries a stamp, a sign, the
        // app version and device details.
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
        // Uses the stored member passport when there is one, otherwise
        // AppInterface.MEMBER_PASSPORT.
        if (Utils.isNotNull(member_passport)) {
            params1.put("member_passport", member_passport);
        } else {
            params1.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), params1, new TypeToken<BaseResponse<RToken>>() {
        }.getType(), new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                // Saves the new token and token_id, then repeats the request that failed: t 1
                // reruns post(), 2 reruns query(), 3 reruns verifyMobile(). A reply that is not
                // successful is ignored.
                if (response.isSuccessed()) {
                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    if (t == 1) {
                        post();
                    } else if (t == 2) {
                        query();
                    } else if (t == 3) {
                        verifyMobile();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Utils.showToast(volleyError.toString());
            }
        });
    }

}
