/*
 * Drives a two-step screen for changing the bound mobile number: step one proves ownership of the
 * current number with an SMS code, and step two sends a code to the new number and binds it.
 * mTypeChoice records the step, and mType picks the request set: 11 for card-based offline calls
 * posted with FinalHttp, 12 for member calls that mix FinalHttp and Volley. Most replies are
 * turned into Messages for mHandler, which updates the views on the handler's thread. Two
 * background countdown threads share Count_Num and post ticks to the same handler. Replies with
 * ret_code 40010, 40011 or 40013 lead to token(n), which refreshes the stored token and repeats
 * the call numbered n.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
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
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.ClearEditText;
import com.ralrilia.filmfly.base.widget.SethButton;
import com.ralrilia.filmfly.my.entity.MessageToken;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.ACache;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改绑定手机页面
 */
public class ModifyNewBindPhoneFragment extends BaseQFragment {
    private LinearLayout mBackBtn;// 返回
    private TextView mTitle;// 页面标题
    private TextView mIvPhone1;// 页面图标1
    private TextView mIvPhone2;// 页面图标2
    private TextView mOldPhone;
    private TextView mNewPhone;
    private ImageView mIvSeperator;// 中间分割线
    private LinearLayout mOldLayout;// 操作区域1
    private ClearEditText mOldEdit;// 原绑定手机号
    private ClearEditText mYZMEt1;// 操作区域1验证码编辑框
    private TextView mDx;// 短信通道1
    private LinearLayout mNewLayout;// 操作区域2
    private ClearEditText mNewEdit;// 新绑定手机号
    private ClearEditText mYZMEt2;// 操作区域2验证码编辑框
    private TextView mDx2;// 短信通道2
    private SethButton mBtn;// 提交按钮
    private TextView mNewTv;// 操作区域2提示信息
    private String mPhone;// 传入的手机号
    private String mId;

    /**
     * Message codes for the countdown ticks of the step-one and step-two code buttons. They lie
     * outside the 0 to 8 result codes, so at most one of the handler's two switches matches any
     * message.
     */
    private static final int TIME = 1000;
    private static final int TIME1 = 1001;
    /**
     * Countdown length in seconds used after an offline code is sent; member code requests start
     * the countdown from the lifetime the server returns instead.
     */
    private static final int DELAY_TIME = 180;
    /**
     * Shared by both countdown threads and the handler, and volatile so each thread sees the
     * others' writes. Setting it to 0 is how a running countdown is told to stop.
     */
    private volatile int Count_Num = DELAY_TIME;// 倒计时
    private Thread thread;// 短信通道1倒计时线程
    private Thread thread1;// 短信通道2倒计时线程
    /**
     * what codes for the results posted to mHandler by the request callbacks.
     */
    private final int OLD_YZM_SUCCESS = 0;// 第一次发送验证码成功
    private final int OLD_YZM_FAIL = 1;// 第一次发送验证码失败
    private final int NEW_YZM_SUCCESS = 2;// 第二次发送验证码成功
    private final int NEW_YZM_FAIL = 3;// 第二次发送验证码失败
    private final int OLD_NEXT_SUCCESS = 4;// 原绑定手机验证成功
    private final int OLD_NEXT_FAIL = 5;// 原绑定手机验证失败
    private final int NEW_FINISH_SUCCESS = 6;// 新绑定手机验证成功
    private final int NEW_FINISH_FAIL = 7;// 新绑定手机验证失败
    private final int CARD_YZM_SUCCESS = 8;//发送验证码
    private int mTypeChoice = 0;// 短信通道总开关，0 为短信通道1，1为短信通道2；
    private int mType = 0;//11为线下，12为线上；
    private AppConfig mConfig;
    /**
     * Which phone the last offline code request was for, 1 for the old number and 2 for the new
     * one. It is kept in a field so token(5) can repeat verifyMobile3 with the same step after a
     * token refresh.
     */
    private int mStep = 0;

    /**
     * Packs the screen type (11 or 12), the currently bound number and an id into the arguments
     * that initData reads back; the id is sent as card_id on offline calls.
     */
    public static BaseFragment newInstance(
            int type, String phone, String id) {
        BaseFragment fragment = new ModifyNewBindPhoneFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("phone", phone);
        bundle.putString("id", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initComponent() {
        // Binds every view by id. initData and setListener both use these fields, so this binding
        // has to be done before them.
        mIvPhone1 = (TextView) getView().findViewById(R.id.iv_phone1);
        mIvPhone2 = (TextView) getView().findViewById(R.id.iv_phone2);
        mOldPhone = (TextView) getView().findViewById(R.id.old_phone);
        mNewPhone = (TextView) getView().findViewById(R.id.new_phone);
        mIvSeperator = (ImageView) getView().findViewById(R.id.iv_seperator);
        mOldLayout = (LinearLayout) getView().findViewById(R.id.old_layout);
        mOldEdit = (ClearEditText) getView().findViewById(R.id.old_fragment_phone);
        mYZMEt1 = (ClearEditText) getView().findViewById(R.id.yzm_et1);
        mDx = (TextView) getView().findViewById(R.id.duanxin);
        mNewLayout = (LinearLayout) getView().findViewById(R.id.new_layout);
        mNewEdit = (ClearEditText) getView().findViewById(R.id.new_fragment_phone);
        mYZMEt2 = (ClearEditText) getView().findViewById(R.id.yzm_et2);
        mDx2 = (TextView) getView().findViewById(R.id.duanxin1);
        mBtn = (SethButton) getView().findViewById(R.id.bind_fragment_phone);
        mBackBtn = (LinearLayout) getView().findViewById(R.id.btn_back);
        mTitle = (TextView) getView().findViewById(R.id.title);
        mNewTv = (TextView) getView().findViewById(R.id.new_tv);

    }

    @Override
    public void initData() {
        mConfig = AppConfig.getAppConfig(getContext());
        mType = getArguments().getInt("type");//11为线下，12为线上；
        mId = getArguments().getString("id");
        mPhone = getArguments().getString("phone");
        // Shows a masked copy of the bound number and locks the field, while the real number stays
        // in mPhone for requests and checks. The first three characters and everything from index
        // 7 on are kept, so 13812345678 becomes 138****5678.
        if (Utils.isNotNull(mPhone)) {
            String newPhone = mPhone.substring(0, 3) + "****" + mPhone.substring(7, mPhone.length());
            mOldEdit.setText(newPhone);
            mOldEdit.setEnabled(false);
        } else {
            mOldEdit.setText("");
            mOldEdit.setEnabled(true);
        }
        mTypeChoice = 0;// 默认第一个页面
    }

    @Override
    public void setListener() {
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtil.hide(getContext(), mBtn);
                // Back on step two returns to step one, and back on step one closes the fragment.
                if (mTypeChoice == 1) {
                    TwoToFirst();
                } else if (mTypeChoice == 0) {
                    finishFragment();
                }
            }
        });
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On step one the checks read mPhone, not the masked text in mOldEdit. An empty
                // code returns silently without a toast.
                if (mTypeChoice == 0) {
                    if (Utils.isNull(mPhone))
                        return;// 判断输入是否为空
                    if (Utils.isNull(mYZMEt1.getText().toString().trim()))
                        return;// 判断输入是否为空
                    if (!Utils.isMobileNO(mPhone)) {
                        Utils.showToast("请输入正确的手机格式");
                        return;// 判断输入手机格式是否正确
                    }
                    FirstBindPhone();// 发送请求比对验证码
                } else if (mTypeChoice == 1) {
                    // On step two both the number and the code come from the step-two edits, and
                    // the format check runs on the trimmed number.
                    if (Utils.isNull(mNewEdit.getText().toString().trim()))
                        return;// 判断输入是否为空
                    if (Utils.isNull(mYZMEt2.getText().toString().trim()))
                        return;// 判断输入是否为空
                    if (!Utils.isMobileNO(mNewEdit.getText().toString()
                            .trim())) {
                        Utils.showToast("请输入正确的手机格式");
                        return;// 判断输入手机格式是否正确
                    }
                    SecondBindPhone();// 发送请求比对验证码
                }
            }
        });
        mDx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isNotNull(mPhone)) {// 判断输入的手机号是否为空
                    if (!Utils.isMobileNO(mPhone)) {// 验证手机号是否符合格式
                        Utils.showToast("请输入正确的手机格式");
                    } else {
                        // mStep is stored before the request so that a token retry can resend the
                        // same step. Offline screens call the card code endpoint and member
                        // screens the member code endpoint; any other mType sends nothing.
                        if(mType == 11){// 线下发送原手机验证码
                            mStep = 1;
                            verifyMobile3(mStep);
                        }else if(mType == 12){
                            verifyMobile1();// 发送第一个验证码
                        }
                    }
                } else {
                    Utils.showToast("请输入手机号");
                }
            }
        });
        mDx2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isNotNull(mNewEdit.getText().toString().trim())) {
                    // 判断输入的手机号是否为空
                    if (!Utils.isMobileNO(mNewEdit.getText().toString().trim())) {
                        // 验证手机号是否符合格式
                        Utils.showToast("请输入正确的手机格式");
                    } else {
                        // Same split as the step-one button, with step 2 so verifyMobile3 sends
                        // the new number.
                        if(mType == 11){// 线下发送新手机验证码
                            mStep = 2;
                            verifyMobile3(mStep);
                        }else if(mType == 12){
                            verifyMobile2();// 发送第二个验证码
                        }
                    }
                } else {
                    Utils.showToast("请输入手机号");
                }
            }
        });
    }

    /**
     * Created with the Looper of the thread that builds the fragment, so callbacks from the HTTP
     * libraries and from the countdown threads reach that thread before any view changes.
     * Returning false lets the Handler fall through to its own handleMessage, which does nothing
     * here.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            JSONObject json;
            // This switch handles network results; the one below handles countdown ticks.
            switch (msg.what) {
                case OLD_YZM_SUCCESS:// 原手机验证码发送成功，开始倒计时
                    endLoading();
                    String old_num = (String) msg.obj;//获取短信失效时间
                    // msg.obj is the code lifetime string taken from MessageToken. A value of "60"
                    // shows 60s on the button and the countdown runs down from 60.
                    Count_Num = Integer.valueOf(old_num);
                    mDx.setEnabled(false);
                    mDx.setText(Count_Num + "s");
                    if (thread == null || !thread.isAlive()) {//判断是新的倒计时进程，还是正在执行的倒计时进程
                        // A countdown thread that is still alive is reused and simply reads the
                        // new Count_Num, so no second thread decrements the counter.
                        thread = new Thread(new timeRunable());
                        thread.start();
                    }
                    break;
                case OLD_YZM_FAIL:// 原手机验证码发送失败
                    break;
                case NEW_YZM_SUCCESS:// 获取第二个手机验证码，成功处理
                    endLoading();
                    String new_num = (String) msg.obj;//获取短信失效时间
                    Count_Num = Integer.valueOf(new_num);
                    mDx2.setEnabled(false);
                    mDx2.setText(Count_Num + "s");
                    if (thread1 == null || !thread1.isAlive()) {
                        thread1 = new Thread(new timeRunable1());
                        thread1.start();
                    }
                    break;
                case NEW_YZM_FAIL:// 获取第二个手机验证码，失败处理
                    break;
                case OLD_NEXT_SUCCESS:// 原绑定手机验证结果
                    json = (JSONObject) msg.obj;
                    try {
                        // ret_code 0 means the old number's code was accepted. Count_Num is zeroed
                        // before the interrupt, so the thread catches the InterruptedException
                        // from sleep, sees 0 and leaves its loop.
                        if (json.getString("ret_code").equals("0")) {//入口验证成功，跳转到新绑定页面
                            Count_Num = 0;
                            if (thread != null) {
                                if (thread.isAlive()) {
                                    thread.interrupt();
                                    thread = null;
                                }
                            }
                            FirstToTwo();// 切换到第二步
                        } else if (json.getString("ret_code").equals("40013") || json.getString("ret_code").equals("40010") || json.getString("ret_code").equals("40011")) {
                            token(3);// 重新请求token
                        } else {
                            Utils.showToast(json.getString("ret_message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after every branch, including the token refresh. The repeated request
                    // calls startLoading again on its own.
                    endLoading();
                    break;
                case OLD_NEXT_FAIL:// 原绑定手机验证失败
                    break;
                case NEW_FINISH_SUCCESS:// 新绑定手机操作结果
                    json = (JSONObject) msg.obj;
                    try {
                        if (json.getString("ret_code").equals("0")) {
                            Count_Num = 0;
                            if (thread1 != null) {
                                if (thread1.isAlive()) {
                                    thread1.interrupt();
                                    thread1 = null;
                                }
                            }
                            // Both types return the trimmed new number to the caller with result
                            // code 20010. Type 12 first also stores it in ACache under the key
                            // mobile.
                            if(mType == 11){
                                //新手机号，线下
                                Intent intent = new Intent();
                                intent.putExtra("phone", mNewEdit.getText().toString().trim());
                                finishFragment(20010,intent);
                            }else if(mType == 12){
                                //线上登录手机号
                                ACache.get(getContext()).put("mobile",mNewEdit.getText().toString().trim());

                                Intent intent = new Intent();
                                intent.putExtra("phone",mNewEdit.getText().toString().trim());
                                finishFragment(20010,intent);
                            }
                        } else if (json.getString("ret_code").equals("40013") || json.getString("ret_code").equals("40010") || json.getString("ret_code").equals("40011")) {
                            token(4);// 重新请求token
                        } else {
                            Utils.showToast(json.getString("ret_message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    endLoading();
                    break;
                case NEW_FINISH_FAIL:// 新绑定手机操作失败
                    break;
                // Reply to an offline code request. The countdown is fixed at DELAY_TIME, 180 s,
                // and which button counts down depends on mTypeChoice when the reply arrives, not
                // on the step that was requested.
                case CARD_YZM_SUCCESS:
                    json = (JSONObject) msg.obj;
                    try {
                        if(json.getString("ret_code").equals("0")){
                            if(mTypeChoice == 0){
                                Count_Num = DELAY_TIME;
                                mDx.setEnabled(false);
                                mDx.setText(Count_Num + "s");
                                if (thread == null || !thread.isAlive()) {//判断是新的倒计时进程，还是正在执行的倒计时进程
                                    thread = new Thread(new timeRunable());
                                    thread.start();
                                }
                            }else if(mTypeChoice == 1){
                                Count_Num = DELAY_TIME;
                                mDx2.setEnabled(false);
                                mDx2.setText(Count_Num + "s");
                                if (thread1 == null || !thread1.isAlive()) {//判断是新的倒计时进程，还是正在执行的倒计时进程
                                    thread1 = new Thread(new timeRunable1());
                                    thread1.start();
                                }
                            }
                        }
                        else if (json.getString("ret_code").equals("40013") || json.getString("ret_code").equals("40010") || json.getString("ret_code").equals("40011")) {
                            token(5);// 重新请求token
                        } else {
                            Utils.showToast(json.getString("ret_message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    endLoading();
                    break;
            }
            switch (msg.what) {
                case TIME:// 首个手机验证码倒计时操作
                    // Each tick shows the remaining seconds, and at 0 or below the button is
                    // re-enabled. Starting from 3, the thread posts three ticks that show 2s, then
                    // 1s, then the reset text.
                    if (Count_Num <= 0) {
                        mDx.setEnabled(true);
                        mDx.setText("获取验证码");
                    } else {
                        mDx.setText(Count_Num + "s");
                    }
                    break;
                case TIME1:// 第二个手机验证码倒计时操作
                    if (Count_Num <= 0) {
                        mDx2.setEnabled(true);
                        mDx2.setText("获取验证码");
                    } else {
                        mDx2.setText(Count_Num + "s");
                    }
                    break;

            }
            return false;
        }
    });

    /**
     * Checks the SMS code for the current number. Offline requests carry card_id and mobile,
     * member requests carry mobile_old. The endpoint is the member one only for type 12 and the
     * card one otherwise.
     */
    public void FirstBindPhone() {// 原绑定手机验证
        startLoading();
        FinalHttp fh = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String toke_id = mConfig.getToken_id();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", toke_id);
        if(mType == 11){
            params.put("card_id", mId);
            params.put("mobile", mPhone);
        }else if(mType == 12){
            params.put("mobile_old", mPhone);
        }
        params.put("code", mYZMEt1.getText().toString().trim());
        params.put("noncestr", CommonUtil.getRandomString());
        // sign1 is computed over every parameter put so far, noncestr included, so it must stay
        // the last put; a parameter added after it would not be covered by the signature.
        params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
        fh.post(mType == 12 ? AppInterface.memberMobile4() : AppInterface.cardMobile1(), params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t, Object... values) {
                super.onSuccess(t, values);
                // An empty body posts no message. The handler then never runs for this request,
                // so endLoading is not called. JSON that cannot be parsed ends the loading here.
                if (t != null && !"".equals(t.toString())) {
                    String json = new String(t.toString());
                    try {
                        JSONObject obj = new JSONObject(json);
                        Message msg = new Message();
                        msg.obj = obj;
                        msg.what = OLD_NEXT_SUCCESS;
                        mHandler.sendMessage(msg);
                    } catch (Exception e) {
                        Utils.showToast(e.toString());
                        endLoading();
                    }
                }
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
     * Submits the new number together with its code. Member requests add mobile_old and type 2;
     * offline requests send the old number as old_mobile together with card_id. The parsed reply
     * reaches the handler as NEW_FINISH_SUCCESS whatever its ret_code, and the handler decides
     * what to do.
     */
    public void SecondBindPhone() {// 新绑定手机验证
        startLoading();
        FinalHttp fh = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String toke_id = mConfig.getToken_id();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", toke_id);
        if(mType == 12){
            params.put("mobile_old", mPhone);
            params.put("type", "2");
        }else if(mType == 11){
            params.put("old_mobile",mPhone);
            params.put("card_id",mId);
        }
        params.put("mobile", mNewEdit.getText().toString().trim());
        params.put("code", mYZMEt2.getText().toString().trim());
        params.put("noncestr", CommonUtil.getRandomString());
        // Signed last for the same reason as in FirstBindPhone.
        params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
        fh.post(mType == 12 ? AppInterface.memberSetMobile() : AppInterface.cardMobile2(), params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t, Object... values) {
                super.onSuccess(t, values);
                if (t != null && !"".equals(t.toString())) {
                    String json = new String(t.toString());
                    try {
                        JSONObject obj = new JSONObject(json);
                        Message msg = new Message();
                        msg.obj = obj;
                        msg.what = NEW_FINISH_SUCCESS;
                        mHandler.sendMessage(msg);
                    } catch (Exception e) {
                        Utils.showToast(e.toString());
                        endLoading();
                    }
                }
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
     * The step parameter hides the field of the same name, and token(5) passes the field back in.
     * Step 1 sends mPhone; step 2 sends the trimmed text of the new-number edit.
     */
    public void verifyMobile3(int mStep) {// 线下发送验证码，1为原手机，2为新手机
        startLoading();
        FinalHttp fh = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String toke_id = mConfig.getToken_id();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", toke_id);
        params.put("step","" + mStep);
        params.put("card_id", mId);
        params.put("mobile", mStep == 1 ? mPhone : mNewEdit.getText().toString().trim());
        params.put("noncestr", CommonUtil.getRandomString());
        params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
        // The reply, whatever its ret_code, is handled in the CARD_YZM_SUCCESS case.
        fh.post(AppInterface.cardMobileCode(), params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t, Object... values) {
                super.onSuccess(t, values);
                if (t != null && !"".equals(t.toString())) {
                    String json = new String(t.toString());
                    try {
                        JSONObject obj = new JSONObject(json);
                        Message msg = new Message();
                        msg.obj = obj;
                        msg.what = CARD_YZM_SUCCESS;
                        mHandler.sendMessage(msg);
                    } catch (Exception e) {
                        Utils.showToast(e.toString());
                        endLoading();
                    }
                }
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
     * Member-side code request for the new number, posted through Volley. It sends the common
     * parameters from AppInterface.getParams plus the token, the number and the CHANGE_PHONE_CODE
     * service id. The request is kept in mQueryRequest, and transport errors go to errorListener.
     */
    public void verifyMobile2() {// 新绑定手机获取验证码
        startLoading();
        String token = mConfig.getToken();
        String toke_id = mConfig.getToken_id();
        String mobile = mNewEdit.getText().toString().trim();
        Map<String, String> map = AppInterface.getParams();
        map.put("token_id", toke_id);
        map.put("token", token);
        map.put("mobile", mobile);
        map.put("service_id",AppInterface.CHANGE_PHONE_CODE);
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberCode(), map, new TypeToken<BaseResponse<MessageToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<MessageToken>>() {
                    @Override
                    public void onResponse(BaseResponse<MessageToken> response) {
                        //answer success
                        if (response.isSuccessed()) {
                            Message msg = mHandler.obtainMessage();
                            // Only the code lifetime travels to the handler, which parses it as
                            // the start value of the countdown.
                            msg.obj = response.getData().getLife();
                            msg.what = NEW_YZM_SUCCESS;
                            msg.sendToTarget();
                        } else {
                            // token(2) refreshes and then resends this code.
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                                // 重新请求token
                                token(2);
                            } else {
                                // Any other failure ends loading here, because no message is
                                // posted for it.
                                Utils.showToast(response.getRet_message());
                                endLoading();
                            }
                        }
                    }
                },
                errorListener
        );
    }

    /**
     * Works like verifyMobile2 but for the current number and with the NEW_CHANGE_PHONE_CODE
     * service id. Success starts the step-one countdown through OLD_YZM_SUCCESS.
     */
    public void verifyMobile1() {// 原绑定手机获取验证码
        startLoading();
        String token = mConfig.getToken();
        String toke_id = mConfig.getToken_id();
        String mobile = mPhone;
        Map<String, String> map = AppInterface.getParams();
        map.put("token_id", toke_id);
        map.put("token", token);
        map.put("mobile", mobile);
        map.put("service_id",AppInterface.NEW_CHANGE_PHONE_CODE);
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberCode(), map, new TypeToken<BaseResponse<MessageToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<MessageToken>>() {
                    @Override
                    public void onResponse(BaseResponse<MessageToken> response) {
                        //answer success
                        if (response.isSuccessed()) {
                            Message msg = mHandler.obtainMessage();
                            msg.obj = response.getData().getLife();
                            msg.what = OLD_YZM_SUCCESS;
                            msg.sendToTarget();
                        } else {
                            // On a token error, token(1) refreshes the token and repeats this
                            // request, so loading stays on until that retry ends.
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                                // 重新请求token
                                token(1);
                            } else {
                                Utils.showToast(response.getRet_message());
                                endLoading();
                            }

                        }
                    }
                },
                errorListener
        );
    }

    /**
     * Switches the views to step two; its caller stops the step-one countdown first. mDx is
     * re-enabled with fresh text so that a later return to step one can request a new code at
     * once.
     */
    public void FirstToTwo() {// 第一页切到第二页
        mTypeChoice = 1;
        mBtn.setText("绑定手机");
        mIvPhone1.setEnabled(false);
        mOldPhone.setEnabled(false);
        mIvPhone2.setEnabled(true);
        mNewPhone.setEnabled(true);
        mIvSeperator.setImageResource(R.drawable.bind_tiao05);
        mOldLayout.setVisibility(View.GONE);
        mNewLayout.setVisibility(View.VISIBLE);
        if(mType ==11){
            mNewTv.setText("重新绑定后，原手机号码将不能作为线下兑换凭证");
        }else
            mNewTv.setText("重新绑定后，原手机号码将不能作为登录凭证");
        mDx.setText("发送验证码");
        mDx.setEnabled(true);
    }

    /**
     * Switches back to step 1. The mDx2 countdown thread is stopped here the same way as on the
     * switch to step 2, so only one countdown thread changes Count_Num.
     */
    public void TwoToFirst() {// 第二页切到第一页
        mTypeChoice = 0;
        // Zeroed before the interrupt so the interrupted thread exits its loop instead of sleeping
        // again. thread1 is cleared even when it has already finished, so the next send starts a
        // fresh thread.
        Count_Num = 0;
        if (thread1 != null) {
            if (thread1.isAlive()) {
                thread1.interrupt();
            }
            thread1 = null;
        }
        mBtn.setText("验证");
        mIvPhone2.setEnabled(false);
        mNewPhone.setEnabled(false);
        mIvPhone1.setEnabled(true);
        mOldPhone.setEnabled(true);
        mIvSeperator.setImageResource(R.drawable.bind_tiao04);
        mOldLayout.setVisibility(View.VISIBLE);
        mNewLayout.setVisibility(View.GONE);
        mDx2.setText("发送验证码");
        mDx2.setEnabled(true);
    }

    /**
     * Renews the token through the public init endpoint. The request is signed with a stamp and
     * sign from CommonUtil and names the device by app version and device id. The stored passport
     * is sent if present, otherwise AppInterface.MEMBER_PASSPORT.
     */
    public void token(int type) {
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String version = DeviceUtils.getVersionName(getContext());
        String deviceIMEI = DeviceUtils.getDeviceID(getContext());
        String passport = mConfig.getPassort();
        Map<String, String> map = new HashMap<>();
        map.put("app_key", AppInterface.APP_KEY);
        map.put("stamp", stamp);
        map.put("sign", sign);
        map.put("client_ver", version);
        map.put("device_imei", deviceIMEI);
        map.put("device_os", AppInterface.DEVICE_OS);
        if(Utils.isNotNull(passport)){
            map.put("member_passport",passport);
        }else
        map.put("member_passport",AppInterface.MEMBER_PASSPORT);
        SethVolleyUtils.post(AppInterface.pubInit(), map, new TypeToken<BaseResponse<RToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        if (response.isSuccessed()){
                            // The new token and token_id are saved before the retry, because every
                            // retried call reads them from mConfig.
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            // type picks the call to repeat: 1 is verifyMobile1, 2 is
                            // verifyMobile2, 3 is FirstBindPhone, 4 is SecondBindPhone and 5 is
                            // verifyMobile3 with the saved mStep.
                            if (type == 1){
                                verifyMobile1();// 发送第一个验证码
                            }else if (type == 2){
                                verifyMobile2();// 发送第二个验证码
                            }else if(type == 3){
                                FirstBindPhone();// 发送请求比对验证码
                            }else if(type ==4){
                                SecondBindPhone();// 发送请求比对验证码
                            }else if(type ==5){
                                verifyMobile3(mStep);// 线下发送验证码
                            }
                        } else {
                            Utils.showToast(response.getRet_message());
                            endLoading();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Utils.showToast(volleyError.toString());
                        endLoading();
                    }
                });
    }

    /**
     * Countdown for the step-two button. Every second it decrements the shared Count_Num and posts
     * TIME1, until Count_Num reaches 0 or below. An interrupt during sleep skips that tick and
     * then rechecks the counter.
     */
    private class timeRunable1 implements Runnable {
        @Override
        public void run() {
            while (Count_Num > 0) {
                try {
                    Thread.sleep(1000);
                    Count_Num--;
                    Message msg = mHandler.obtainMessage();
                    msg.what = TIME1;
                    msg.sendToTarget();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same loop for the step-one button, posting TIME instead of TIME1.
     */
    private class timeRunable implements Runnable {
        @Override
        public void run() {
            while (Count_Num > 0) {
                try {
                    Thread.sleep(1000);
                    Count_Num--;
                    Message msg = mHandler.obtainMessage();
                    msg.what = TIME;
                    msg.sendToTarget();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does the same as the on-screen back button, then returns whatever the base class returns.
     */
    @Override
    public boolean onBackPressed() {
        CommonUtil.hide(getContext(), mBtn);
        if (mTypeChoice == 1) {
            TwoToFirst();
        } else if (mTypeChoice == 0) {
            finishFragment();
        }
        return super.onBackPressed();
    }

    @Override
    public int getContentViewResource() {
        return R.layout.modify_new_bind_phone_fragment;
    }

    @Override
    public String getNavTitle() {
        return "修改绑定手机";
    }

}
