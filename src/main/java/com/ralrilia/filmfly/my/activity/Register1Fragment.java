/*
 * Drives a three-step phone registration screen: enter a phone number and accept the user
 * agreement, enter the SMS code, then set a password. mType records the current step, and the
 * single button, the back button and the system back key each act on it. verifyMobile asks the
 * server to send a code, and its success reaches the handler, which switches the layout to step
 * two. The code is only sent to the server later, together with the phone number and the MD5 of
 * the password, when register runs. When a request fails with one of three token-related
 * ret_codes, token(type) re-initialises the stored token and repeats the request that failed.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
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
 * @Description: 注册信息，通过手机获取验证码，在查检手机设置密码
 */

public class Register1Fragment extends BaseQFragment {
    private ClearEditText mRegisterphoneEditText, mPwdEditText,mYZMEditText;
    private LinearLayout mImageBtn,mPhoneLayout,mSsoLayout,mPwdLayout,mYZMLayout;
    private SethButton mBtn;
    private TextView mTvYZM;//验证码发送到手机
    private ImageView mSeperator;
    private TextView mIvPhone1, mIvPhone2, mIvPhone3, mIvSetPhone, mIvSetYzm,mIvSetPwd;
    private CheckBox mCheckBox;
    private TextView mUserRule;
    private AppConfig mConfig;
    /**
     * Seconds left in the SMS resend countdown; timeRunable lowers it by one after each TIME sleep
     * until it reaches 0.
     */
    private int Count_Num = 60; // 验证码短信发送时间间隔
    /**
     * Starts at 0 and is set to 1 in initData; every button and back action branches on it, so the
     * step-switching methods must keep it in line with the visible layout.
     */
    private int mType = 0;// 1 设置手机号，2，设置验证码，3,设置密码
    /**
     * Used both as the countdown's sleep in milliseconds and as the what code of its tick
     * messages.
     */
    private static final int TIME = 1000;
    private static final int DELAY_TIME = 60;
    private static final int GET_SMS = 1002;
    private static final int GET_SMS_FAIL = 1003;

    /**
     * The arguments Bundle is created empty, so the fragment reads nothing from it.
     */
    public static BaseFragment newInstance() {
        BaseFragment fragment = new Register1Fragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public String getNavTitle() {
        return "注册";
    }
    @Override
    public void initComponent() {
        // Every lookup goes through getView(), so this runs only once the layout from
        // getContentViewResource has been inflated.
        mImageBtn = (LinearLayout) getView().findViewById(R.id.btn_back); //返回
        mIvPhone1 = (TextView) getView().findViewById(R.id.iv_phone1); //第一个小圆点
        mIvPhone2 = (TextView) getView().findViewById(R.id.iv_phone2); //第二个小圆点
        mIvPhone3=(TextView) getView().findViewById(R.id.iv_phone3);//第三个小圆点
        mIvSetPhone = (TextView) getView().findViewById(R.id.iv_set_phone);//输入手机号
        mIvSetYzm=(TextView)getView().findViewById(R.id.set_yzm);//输入验证码
        mIvSetPwd=(TextView)getView().findViewById(R.id.set_pwd);//设置密码

        mPhoneLayout=(LinearLayout)getView().findViewById(R.id.phone_layout);//第一层注册
        mRegisterphoneEditText = (ClearEditText) getView().findViewById(R.id.register_fragment_phone);
        mSsoLayout=(LinearLayout)getView().findViewById(R.id.sso_layout);//通行证
        mCheckBox = (CheckBox) getView().findViewById(R.id.checkbox);
        mUserRule=(TextView)getView().findViewById(R.id.user_actile);
        mYZMLayout=(LinearLayout)getView().findViewById(R.id.yzm_layout);//验证码布局
        mYZMEditText=(ClearEditText)getView().findViewById(R.id.login1_fragment_yzm);
        mPwdLayout=(LinearLayout)getView().findViewById(R.id.psd_layout);//密码布局
        mPwdEditText=(ClearEditText)getView().findViewById(R.id.pwd_edit);
        mBtn=(SethButton)getView().findViewById(R.id.register_phone);
        mSeperator=(ImageView)getView().findViewById(R.id.iv_seperator);
        mTvYZM=(TextView) getView().findViewById(R.id.tv_yzm);
    }
    @Override
    public void initData() {
        mType=1;
        mConfig=AppConfig.getAppConfig(getContext());
    }
    @Override
    public void setListener() {
        mUserRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到用户协议页面
                startFragment(UserAgreement.newInstance(0));
            }
        });
        // Steps back one stage instead of always leaving: step 1 closes the fragment, step 2
        // returns to phone entry and step 3 returns to code entry.
        mImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard, using the button as the anchor view, before the layout
                // changes.
                CommonUtil.hide(getContext(),mBtn);
                if(mType==1){
                    finishFragment();
                }else if (mType==2){
                    TwoToOne();
                }else if (mType==3){
                    ThreeToTwo();
                }
            }
        });
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Step 1 needs the agreement box ticked, a non-empty phone number and a number that
              // passes Utils.isMobileNO before an SMS code is requested.
              if (mType==1){
                  //获取验证码
                  if  (mCheckBox.isChecked()){
                      // An empty number returns with no toast, so the user gets no message in this
                      // case.
                      if (Utils.isNull(mRegisterphoneEditText.getText().toString().trim()))
                          return;
                      else
                      if (!Utils.isMobileNO(mRegisterphoneEditText.getText().toString().trim())) {
                          Utils.showToast("请输入正确的手机格式");
                           return;
                    }else {
                          verifyMobile();
                      }
                  }else {

                      Utils.showToast("请勾选同意影火虫用户协议");
                  }

              }
              else if (mType==2){//验证码
                // An empty code is ignored; a non-empty one only moves the layout to step 3 and is
                // not checked here, because the server sees it only when register sends it.
                if(Utils.isNull(mYZMEditText.getText().toString().trim())){
                }else {
                    //提交验证码
                    TwoToThree();
                }
              } else if (mType==3) {//设置密码
                  // Length is measured after trimming, so "abc12" (5 chars) or a 21-char entry
                  // gets the 6~20 toast, while "abc123" goes on to checkPassword.
                  if (mPwdEditText.getText().toString().trim().length()<6||mPwdEditText.getText().toString().trim().length()>20){
                      Utils.showToast("请输入6~20位密码!");
                  }else {//密码注册
                      if (!CommonUtil.checkPassword(mPwdEditText.getText().toString().trim())) {
                          Utils.showToast("请输入字母数字的组合");
                      } else {
                          // The keyboard is hidden before the network call so it does not cover
                          // the loading view.
                          CommonUtil.hide(getContext(), mBtn);
                          register();
                      }
                  }
              }
            }
        });
    }

    /***切换到设置密码**/
    private void TwoToThree(){
        // Turns off the step-2 marks and turns on the step-3 marks, swaps the code layout for the
        // password layout and shows the step-3 progress bar image.
        mType=3;
        mIvPhone2.setEnabled(false);
        mIvPhone3.setEnabled(true);
        mIvSetYzm.setEnabled(false);
        mIvSetPwd.setEnabled(true);
        mYZMLayout.setVisibility(View.GONE);
        mPwdLayout.setVisibility(View.VISIBLE);
        mSeperator.setImageResource(R.drawable.zc_tiao03);
        mBtn.setText("确认提交");
    }
    /***切换到验证码**/
    private void OneToTwo(){
        // Reached only through the GET_SMS message, so the layout moves to code entry only after
        // the server confirms the SMS was sent.
        mType=2;
        mIvPhone1.setEnabled(false);
        mIvPhone2.setEnabled(true);
        mIvSetPhone.setEnabled(false);
        mIvSetYzm.setEnabled(true);
        mSeperator.setImageResource(R.drawable.zc_tiao02);
        mPhoneLayout.setVisibility(View.GONE);
        mYZMLayout.setVisibility(View.VISIBLE);
        mSsoLayout.setVisibility(View.GONE);
        // Shows the number taken from the phone field at this moment; the field stays filled while
        // hidden, so later steps reuse it.
        mTvYZM.setText("验证码已发送到手机"+mRegisterphoneEditText.getText().toString().trim());
        mBtn.setText("提交验证码");
    }
    /**返回到验证码**/
    private void ThreeToTwo(){
        // Unlike OneToTwo it leaves mPhoneLayout and mSsoLayout as they are, because they were
        // already hidden on the way to step 3.
        mType=2;
        mIvPhone3.setEnabled(false);
        mIvPhone2.setEnabled(true);
        mIvSetYzm.setEnabled(true);
        mIvSetPwd.setEnabled(false);
        mSeperator.setImageResource(R.drawable.zc_tiao02);
        mYZMLayout.setVisibility(View.VISIBLE);
        mPwdLayout.setVisibility(View.GONE);
        mTvYZM.setText("验证码已发送到手机"+mRegisterphoneEditText.getText().toString().trim());
        mBtn.setText("提交验证码");
    }
    /***返回到输入手机号**/
    private void TwoToOne(){
        // Shows the phone and passport layouts again; the phone text is kept, so the user can edit
        // it and request a new code.
        mType=1;
        mIvPhone2.setEnabled(false);
        mIvPhone1.setEnabled(true);
        mIvSetYzm.setEnabled(false);
        mIvSetPhone.setEnabled(true);
        mSeperator.setImageResource(R.drawable.zc_tiao01);
        mYZMLayout.setVisibility(View.GONE);
        mPhoneLayout.setVisibility(View.VISIBLE);
        mSsoLayout.setVisibility(View.VISIBLE);
        mBtn.setText("获取验证码");
    }

    /**
     * Runs on whatever thread starts it and sleeps there; each tick is sent to handler with what =
     * TIME so that UI work happens on the handler's thread.
     */
    private class timeRunable implements Runnable{
        @Override
        public void run() {
            // An interrupt is only printed; the loop goes on, so the countdown stops only when
            // Count_Num reaches 0.
            while (Count_Num>0){
                try {
                    Thread.sleep(TIME);
                    Count_Num--;
                    Message message = handler.obtainMessage();
                    message.what = TIME;
                    message.sendToTarget();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //1 获取验证码
    public void verifyMobile() {
        startLoading();
        // Token and token_id come from AppConfig, which token() refreshes before a retry, so a
        // retried call picks up the new values.
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        String mobile = mRegisterphoneEditText.getText().toString().trim();
        Map<String, String> map = AppInterface.getParams();
        map.put("token_id", token_id);
        map.put("token", token);
        map.put("mobile", mobile);
        // service_id tells the code endpoint which kind of SMS code to send; the same phone value
        // is later sent again by register.
        map.put("service_id",AppInterface.PHONE_YZM_REGISTER);
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberCode(), map, new TypeToken<BaseResponse<MessageToken>>() {
        }.getType(), new Response.Listener<BaseResponse<MessageToken>>() {
            @Override
            public void onResponse(BaseResponse<MessageToken> response) {
                // The code's lifetime from the response is put in message.obj, but the GET_SMS
                // case only switches the layout.
                if (response.isSuccessed()) {//成功发送短信，返回短信的生命周期
                    Message message = handler.obtainMessage();
                    message.obj = response.getData().getLife();
                    message.what = GET_SMS;
                    message.sendToTarget();
                } else {

                    // These three ret_codes start token(1), which stores a fresh token and calls
                    // verifyMobile again; any other failure shows the server's message.
                    if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010")|| response.getRet_code().equals("40011")) {
                        token(1);
                    } else {
                        Utils.showToast(response.getRet_message());
                    }
                }
                // Reached on every response, including the retry case, and the retried
                // verifyMobile calls startLoading again.
                endLoading();
            }
        }, errorListener);

    }
    //2 验证码提交，注册
    public void register() {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        String mobile = mRegisterphoneEditText.getText().toString().trim();
        String yzm=mYZMEditText.getText().toString().trim();
        //密码MD5加密
        String pwd = Md5Utils.md5(mPwdEditText.getText().toString().trim());
        Map<String, String> map = AppInterface.getParams();
        map.put("token_id", token_id);
        map.put("token", token);
        map.put("mobile", mobile);
        map.put("code", yzm);
        map.put("pwd", pwd);
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberMobileReg(), map, new TypeToken<BaseResponse<MessageToken>>() {
        }.getType(), new Response.Listener<BaseResponse<MessageToken>>() {
            @Override
            public void onResponse(BaseResponse<MessageToken> response) {
                // On success the fragment closes straight away; on a token error loading is left
                // on while token(2) retries, and is ended only for other errors.
                if (response.isSuccessed()) {
                    Utils.showToast("注册成功");
                    finishFragment();
                    endLoading();
                } else {
                    if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010")|| response.getRet_code().equals("40011")) {
                        token(2);
                    } else {
                        Utils.showToast(response.getRet_message());//注册失败
                        endLoading();
                    }
                }
            }
        }, errorListener);


    }
    /**
     * Does the same registration as register through FinalHttp, adding app_key, a random noncestr
     * and a sign1 signature by hand; its JSON result goes through the handler under what = 5.
     */
    public void register1() {
        startLoading();

        FinalHttp finalHttp = new FinalHttp();
        AjaxParams ajaxParams = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        String mobile = mRegisterphoneEditText.getText().toString().trim();
        String yzm=mYZMEditText.getText().toString().trim();
        String pwd = Md5Utils.md5(mPwdEditText.getText().toString().trim());
        ajaxParams.put("app_key", AppInterface.APP_KEY);
        ajaxParams.put("token_id",token_id);
        ajaxParams.put("token", token);
        ajaxParams.put("mobile", mobile);
        ajaxParams.put("code", yzm);
        ajaxParams.put("pwd", pwd);
        // noncestr must be added before sign1 is computed, because the signature is built from the
        // parameters already present in ajaxParams.
        ajaxParams.put("noncestr", CommonUtil.getRandomString());
        ajaxParams.put("sign1", CommonUtil.getSignValue(ajaxParams.getUrlParams()));
        finalHttp.post(AppInterface.memberMobileReg(), ajaxParams, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o, Object... objects) {

                super.onSuccess(o, objects);
                // A null or empty body returns at once, before any parsing or handler message.
                if (o == null || "".equals(o.toString())) {
                    return;
                }

                String result = new String(o.toString());
                JSONObject jsonObject;
                try {
                    jsonObject =new JSONObject(result);
                    // The parsed object is passed to the handler, so the result check in case 5
                    // runs on the handler's thread rather than in this callback.
                    Message message = new Message();
                    message.obj = jsonObject;
                    message.what = 5;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    endLoading();
                }
            }

            @Override
            public void onFailure(Exception t, Object... objects) {
                super.onFailure(t, objects);
                endLoading();
            }
        });
    }


    /**
     * Created when the fragment is constructed, so it is bound to the looper of that thread;
     * GET_SMS, GET_SMS_FAIL and 5 are the only what codes it acts on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case GET_SMS:
                    OneToTwo();//输入验证码
                    break;
                case GET_SMS_FAIL:
                    startFragment(LoginFragment.newInstance());//跳到登陆界面
                    break;
                // Handles the JSON posted by register1: ret_code "0" closes the fragment, the
                // three token codes restart via token(5), and anything else shows ret_message.
                case 5://注册结果
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    //通过result判断请求是否成功
                    try {
                        if (jsonObject.getString("ret_code").equals("0")) {
                            finishFragment();  
                        } else {
                            // These are the same three ret_codes that trigger a token refresh in
                            // verifyMobile and register.
                            if (jsonObject.getString("ret_code").equals("40013") || jsonObject.getString("ret_code").equals("40010")|| jsonObject.getString("ret_code").equals("40011")) {
                                token(5);
                            } else {
                                Utils.showToast(jsonObject.getString("ret_message"));
                            }
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after any of the three outcomes and after a JSONException, so loading
                    // also ends while token(5) is still retrying.
                    endLoading();
                    break;

            }
        }
    };
    //初始化接口
    public void token(final int type) {
        // Builds the init request from a fresh stamp, the sign value, the app version, the device
        // ID and the OS; no stored token is sent.
        final String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String ver = DeviceUtils.getVersionName(getContext());
        String deviceID = DeviceUtils.getDeviceID(getContext());
        String passort=mConfig.getPassort();
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("stamp", stamp);
        params.put("sign", sign);
        params.put("client_ver", ver);
        params.put("device_imei",deviceID);
        params.put("device_os", AppInterface.DEVICE_OS);
        //通行证
        if (Utils.isNotNull(passort))
            params.put("member_passport",passort);
        else
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        // The member_passport field uses the stored passport when it is non-empty and otherwise
        // falls back to AppInterface.MEMBER_PASSPORT.
        SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>() {
        }.getType(), new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                // Only a successful init saves the new token pair and replays a request; an
                // unsuccessful response neither retries nor ends loading.
                if (response.isSuccessed()) {
                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    // type selects the request to repeat: 1 verifyMobile, 2 register, 5 register1;
                    // any other value only saves the token.
                    if (type == 1) {
                        verifyMobile();
                    } else if (type == 2) {

                        register();

                    } else if (type == 5) {

                        register1();

                    }
                }


            }
        }, new Response.ErrorListener() {
            // A network failure during init ends loading, and the request that failed is not
            // retried.
            @Override
            public void onErrorResponse(VolleyError error) {
                endLoading();
            }
        });

    }

    @Override
    public int getContentViewResource() {
        return R.layout.register1_fragment;
    }
    @Override
    public boolean onBackPressed() {
        CommonUtil.hide(getContext(),mBtn);
        // Step 1 closes the fragment and then also returns super.onBackPressed(); steps 2 and 3
        // return true so the back key is used up by the step change.
        if (mType==1){
            finishFragment();
        }else if(mType==2){
            TwoToOne();
            return true;
        }else if (mType==3){
            ThreeToTwo();
            return true;
        }
        return super.onBackPressed();
    }
}
