/*
 * Login screen fragment that offers three ways in: phone number plus password, phone number plus
 * SMS code, and third-party OAuth through QQ, WeChat or Sina via the Umeng social SDK. Each path
 * checks its input, then posts a request carrying the token and token_id held in AppConfig. A
 * successful result goes to mHandler, which caches member data, posts an EventMsg on EventBus and
 * closes the fragment with result 5002. When a response carries ret code 40013, 40010 or 40011,
 * token(type) fetches a fresh token pair and replays the call that type selects. The SMS path also
 * runs a one-second countdown on a worker thread, which sends its ticks back through mHandler to
 * the code button.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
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
import com.ralrilia.filmfly.my.entity.Member;
import com.ralrilia.filmfly.my.entity.MessageToken;
import com.ralrilia.filmfly.my.entity.MyToken;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * startFragment opens the registration, password-reset and binding screens from here, and
 * finishFragment(5002) closes this one after each successful login path.
 */
public class LoginFragment extends BaseQFragment {


    private ClearEditText mPhoneEdit;
    private ClearEditText mPasswordEdit;
    private SethButton mLoginBtn;
    private TextView mQuickText;
    private TextView mForgetText;
    private ImageView mWeixin;
    private ImageView mQQ;
    private ImageView mSina;
    private RadioButton accountLoginBtn;
    private RadioButton phoneNoLoginBtn;
    private LinearLayout mZhLayout;
    private LinearLayout mPhoneLayout;
    private ClearEditText mPhoneEdit1;
    private ClearEditText mYZM;
    /**
     * TIME has two uses: it is the 1000 ms sleep of each countdown step and the what code of each
     * tick message, so case TIME in mHandler matches 1000.
     */
    private static final int TIME = 1000;
    /**
     * Only the starting value of Count_Num; the countdown actually starts from the life value that
     * verifyMobile receives, which replaces Count_Num in the GET_SMS case.
     */
    private static final int DELAY_TIME = 60;
    /**
     * what code of the message that starts the countdown; onDestroyView removes it from the queue
     * along with TIME ticks.
     */
    private static final int GET_SMS = 1002;
    /**
     * Worker thread running timeRunable, kept so onDestroyView can interrupt it.
     */
    private Thread mTimeThread;
    private TextView mTvSmsVerifyCode;
    /**
     * Seconds left on the SMS countdown; the worker thread decrements it, and the main thread
     * resets it in GET_SMS and reads it on each tick.
     */
    private int Count_Num = DELAY_TIME;
    /**
     * Third-party login state filled by the OAuth callbacks and read by queryMemberLogin3,
     * including when token(2) replays that call after a token refresh.
     */
    String mOpenid;
    String mAccessToken;
    /**
     * Starts empty and is set from the WeChat unionid; the QQ and Sina paths reset it to an empty
     * string, so an earlier WeChat value is not sent with their login.
     */
    String mUnionId = "";
    /**
     * Platform code sent as the type parameter: "1" WeChat, "2" Sina, "3" QQ, set at the start of
     * each add...Platform method.
     */
    String mType;
    private String mNick;
    private String mImageUrl;
    String mGender;
    /**
     * Set in initData and read by every request for token, token_id and passport.
     */
    private AppConfig mConfig;
    private RadioGroup mGroup;

    /**
     * Returns a new LoginFragment with an empty arguments bundle; nothing in this class reads
     * arguments back.
     */
    public static BaseFragment newInstance() {
        BaseFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.login_fragment;
    }

    @Override
    public String getNavTitle() {
        return getString(R.string.login);
    }

    @Override
    public void initComponent() {
        // Every lookup goes through getView(), so initComponent must run after the layout has been
        // inflated.
        mPhoneEdit = (ClearEditText) getView().findViewById(R.id.login_fragment_phone);
        mPasswordEdit = (ClearEditText) getView().findViewById(R.id.login_fragment_password);
        mLoginBtn = (SethButton) getView().findViewById(R.id.login_fragment_login);
        mQuickText = (TextView) getView().findViewById(R.id.quick_register);
        mForgetText = (TextView) getView().findViewById(R.id.forget_pwd);
        mWeixin = (ImageView) getView().findViewById(R.id.weinxin);
        mQQ = (ImageView) getView().findViewById(R.id.qq);
        mSina = (ImageView) getView().findViewById(R.id.sina);
        accountLoginBtn = (RadioButton) getView().findViewById(R.id.zh_login);
        phoneNoLoginBtn = (RadioButton) getView().findViewById(R.id.phoneNo_login);
        mZhLayout = (LinearLayout) getView().findViewById(R.id.account_layout);
        mPhoneLayout = (LinearLayout) getView().findViewById(R.id.phone_layout);
        mPhoneEdit1 = (ClearEditText) getView().findViewById(R.id.login1_fragment_phone);
        mYZM = (ClearEditText) getView().findViewById(R.id.login1_fragment_yzm);
        mTvSmsVerifyCode = (TextView) getView().findViewById(R.id.tv_sms_verify_code);
        mGroup = (RadioGroup) getView().findViewById(R.id.login_mode);

    }

    @Override
    public void initData() {
        showNavBar();
        // Every request method reads mConfig, so a request sent before this line runs would hit a
        // null field.
        mConfig = AppConfig.getAppConfig(getContext());
    }

    @Override
    public void setListener() {
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CommonUtil.hide runs on every tap before validation, so it still runs when a
                // check below rejects the input.
                CommonUtil.hide(getContext(), mLoginBtn);
                // The mode is read from the radio buttons, not from which layout is visible; if
                // neither button is checked, the tap does nothing after the hide call.
                if (accountLoginBtn.isChecked()) {
                    if (Utils.isNull(mPhoneEdit.getText().toString().trim()) || Utils.isNull(mPasswordEdit.getText().toString().trim())) {
                        Utils.showToast("请输入手机和密码....");
                        return;
                    }
                    if (!Utils.isMobileNO(mPhoneEdit.getText().toString().trim())) {
                        Utils.showToast("请输入正确的手机格式");
                        return;
                    }
                    // No toast is shown here; the login simply stops whenever
                    // CommonUtil.checkLoginPassword returns false for the trimmed password.
                    if(!CommonUtil.checkLoginPassword(mPasswordEdit.getText().toString().trim())){
                        return;
                    }
                    // login() reads both fields again itself and trims them the same way, so it
                    // sends the text that was just checked.
                    login();
                } else if (phoneNoLoginBtn.isChecked()) {
                    if (Utils.isNull(mPhoneEdit1.getText().toString().trim())) {
                        Utils.showToast("请输入手机号码");
                        return;
                    }
                    if (!Utils.isMobileNO(mPhoneEdit1.getText().toString().trim())) {
                        Utils.showToast("请输入正确的手机号码");
                        return;
                    }
                    // Only an empty code is rejected here; its format is left to the server.
                    if (Utils.isNull(mYZM.getText().toString().trim())) {
                        Utils.showToast("请请输入手机短信中的验证码");
                        return;
                    }
                    loginYZM();

                }

            }
        });
        // GET_SMS disables this button for the length of the countdown, so taps while it counts
        // down don't send another code request.
        mTvSmsVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNull(mPhoneEdit1.getText().toString().trim())) {
                    Utils.showToast("请输入手机号码");
                    return;
                }
                if (!Utils.isMobileNO(mPhoneEdit1.getText().toString().trim())) {
                    Utils.showToast("请输入正确的手机号码");
                    return;
                }

                verifyMobile();
            }
        });
        // Opens the registration and password-reset screens on top of this one, without any input
        // check.
        mQuickText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startFragment(Register1Fragment.newInstance());
            }
        });
        mForgetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(ForgetPasswordFragment.newInstance());
            }
        });
        mWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addWXPlatform();
            }
        });
        mQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addQQPlatform();
            }
        });
        mSina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSinaPlatform();
            }
        });
        // Swaps which input block is shown; because the login click reads the checked button, the
        // visible block and the path taken stay in step.
        mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.zh_login:
                        mPhoneLayout.setVisibility(View.GONE);
                        mZhLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.phoneNo_login:
                        mPhoneLayout.setVisibility(View.VISIBLE);
                        mZhLayout.setVisibility(View.GONE);
                        break;
                }
            }
        });
    }

    /**
     * Shared social service under the "com.umeng.login" descriptor, created when the fragment is
     * constructed; all three OAuth flows use it, and onActivityResult uses it to find SSO
     * handlers.
     */
    UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");


    public void addQQPlatform() {
        // Set before authorization so that the later queryMemberLogin3 call, and any token(2)
        // replay of it, send type "3".
        mType = "3";
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(getActivity(), "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        // Registers the QQ SSO handler with the SDK before doOauthVerify, so that the SDK can find
        // it when the authorization result comes back through onActivityResult.
        qqSsoHandler.addToSocialSDK();
        mController.doOauthVerify(getActivity(), SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {

            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {

            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                // 获取uid
                if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
                    // The open id and access token come from the authorization bundle, while
                    // nickname, avatar and gender come from the profile fetch below;
                    // queryMemberLogin3 runs only after both callbacks succeed.
                    mOpenid = value.getString("uid");
                    mAccessToken = value.getString("access_token");
                    mUnionId = "";
                    mController.getPlatformInfo(getActivity(), SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onComplete(int i, Map<String, Object> map) {
                            // The profile is used only for status 200 with a non-null map; any
                            // other result is dropped with no message on this path.
                            if (i == 200 && map != null) {
                                StringBuilder sb = new StringBuilder();
                                final Set<String> keys = map.keySet();
                                final Iterator<String> it = keys.iterator();
                                while (it.hasNext()) {
                                    final Object key = it.next();
                                    sb.append(key + "=" + map.get(key).toString() + "\r\n");
                                }
                                mNick = (String) map.get("screen_name");
                                mImageUrl = (String) map.get("profile_image_url");
                                // String concatenation turns whatever the SDK returns for gender
                                // into a String; a missing key gives "null".
                                mGender = "" + map.get("gender");
                                queryMemberLogin3(mOpenid, mNick, mImageUrl, mAccessToken, mGender, mUnionId, mType);
                            }
                        }
                    });
                } else {
                    // Shown when the bundle is null or has an empty uid; onError and onCancel are
                    // empty, so those outcomes give the user no feedback.
                    Toast.makeText(getActivity(), "授权失败", Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {

            }
        });
    }

    public void addWXPlatform() {
        // WeChat login is sent as type "1".
        mType = "1";
        // 微信平台添加
        String appId = "YOUR_WX_APP_ID";
        String appSecret = "YOUR_WX_APP_SECRET";
        UMWXHandler wxHandler = new UMWXHandler(getActivity(), appId, appSecret);
        wxHandler.addToSocialSDK();
        mController.doOauthVerify(getActivity(), SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                System.out.println("onStart");
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
                System.out.println("onError" + e.toString());
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                // Unlike the QQ and Sina paths, the bundle is not checked, and only the access
                // token is taken from it; the open id comes from the profile map instead.
                mAccessToken = value.getString("access_token");
                mController.getPlatformInfo(getActivity(), SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(int i, Map<String, Object> map) {
                        if (i == 200 && map != null) {
                            StringBuilder sb = new StringBuilder();
                            final Set<String> keys = map.keySet();
                            final Iterator<String> it = keys.iterator();
                            while (it.hasNext()) {
                                final Object key = it.next();
                                sb.append(key + "=" + map.get(key).toString() + "\r\n");
                            }
                            mNick = (String) map.get("nickname");
                            mImageUrl = (String) map.get("headimgurl");
                            // The only place mUnionId gets a non-empty value; queryMemberLogin3
                            // adds union_id only when this value passes Utils.isNotNull.
                            mUnionId = (String) map.get("unionid");
                            mGender = "" + map.get("sex");
                            // Concatenation makes the open id a String whatever type the map
                            // holds, for example a missing key becomes "null".
                            mOpenid = "" + map.get("openid");
                            queryMemberLogin3(mOpenid, mNick, mImageUrl, mAccessToken, mGender, mUnionId, mType);
                            // Logs every profile key and value under the TestData tag; this
                            // happens after the login request has already been posted.
                            Log.d("TestData", sb.toString());
                        } else {
                            Log.d("TestData", "发生错误：" + i);
                        }
                    }
                });
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                System.out.println("onCancel");
            }
        });
    }

    /**
     * 新浪登录
     */
    public void addSinaPlatform() {
        // Sina login is sent as type "2".
        mType = "2";
        // If the SDK already holds a Sina authorization, the OAuth step is skipped and the profile
        // is fetched directly; both branches take uid and access_token from the profile map, not
        // from an authorization bundle.
        if (OauthHelper.isAuthenticated(getContext(), SHARE_MEDIA.SINA)) {
            mUnionId = "";
            mController.getPlatformInfo(getContext(), SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onComplete(int i, Map<String, Object> map) {
                    if (i == 200 && map != null) {
                        // Concatenation turns the uid into a String, so a numeric uid works and a
                        // missing one gives "null".
                        mOpenid = "" + map.get("uid");
                        mNick = (String) map.get("screen_name");
                        mImageUrl = (String) map.get("profile_image_url");
                        mAccessToken = (String) map.get("access_token");
                        mGender = "" + map.get("gender");
                        queryMemberLogin3(mOpenid, mNick, mImageUrl, mAccessToken, mGender, mUnionId, mType);
                    } else {
                        Log.d("TestData", "发生错误：" + map);
                    }
                }
            });
        } else {
            mController.doOauthVerify(getActivity(), SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {

                @Override
                public void onStart(SHARE_MEDIA platform) {

                }

                @Override
                public void onError(SocializeException e, SHARE_MEDIA platform) {

                }

                @Override
                public void onComplete(Bundle value, SHARE_MEDIA platform) {
                    // 获取uid
                    if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
                        // Here the bundle's uid only serves as the success check; the values sent
                        // come from the profile map, the same way as in the already-authorized
                        // branch.
                        mUnionId = "";
                        mController.getPlatformInfo(getActivity(), SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onComplete(int i, Map<String, Object> map) {
                                if (i == 200 && map != null) {
                                    StringBuilder sb = new StringBuilder();
                                    final Set<String> keys = map.keySet();
                                    final Iterator<String> it = keys.iterator();
                                    while (it.hasNext()) {
                                        final Object key = it.next();
                                        sb.append(key + "=" + map.get(key).toString() + "\r\n");
                                    }
                                    mOpenid = "" + map.get("uid");
                                    mNick = (String) map.get("screen_name");
                                    mImageUrl = (String) map.get("profile_image_url");
                                    mAccessToken = (String) map.get("access_token");
                                    mGender = "" + map.get("gender");
                                    queryMemberLogin3(mOpenid, mNick, mImageUrl, mAccessToken, mGender, mUnionId, mType);
                                } else {
                                    Log.d("TestData", "发生错误：" + i);
                                }
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), "授权失败", Toast.LENGTH_SHORT).show();

                    }
                }

                @Override
                public void onCancel(SHARE_MEDIA platform) {

                }
            });
        }
    }

    /**
     * 账号登录
     */
    public void login() {
        // Paired with endLoading in the response listener; transport failures go to errorListener
        // instead.
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        String phone = mPhoneEdit.getText().toString().trim();
        // The trimmed password is passed through Md5Utils.md5, and only that result goes into
        // params as pwd.
        String password = Md5Utils.md5(mPasswordEdit.getText().toString().trim());

        // AppInterface.getParams supplies the common request fields; this method adds the token
        // pair from mConfig plus acc and pwd.
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("acc", phone);
        params.put("pwd", password);
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberLogin(), params, new TypeToken<BaseResponse<MyToken>>() {
        }.getType(), new Response.Listener<BaseResponse<MyToken>>() {
            @Override
            public void onResponse(BaseResponse<MyToken> response) {
                // On success the member object is handed to mHandler as what 1, which caches it
                // and closes the screen.
                if (response.isSuccessed()) {
                    Message message = new Message();
                    message.obj = response.getData().getMember();
                    message.what = 1;
                    mHandler.sendMessage(message);
                } else {
                    // These three ret codes trigger token(1), which refreshes the token pair and
                    // calls login() again; any other failure shows the server's ret_message.
                    if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                        token(1);
                    } else {
                        Utils.showToast(response.getRet_message());
                    }
                }
                // Runs for success and failure alike; on the refresh path, login() calls
                // startLoading again once the new token arrives.
                endLoading();
            }
        }, errorListener);
    }

    /**
     * 登录保存用户信息
     */
    public void setCache(Member member) {
        // Stores the passport, which token() later sends as member_passport, plus the member id;
        // the mobile is taken from the account-mode phone field, not from member.
        mConfig.setPassort(member.getPassport());
        mConfig.setMobile(mPhoneEdit.getText().toString().trim());
        mConfig.setFilmfly_id(member.getMemberId());
    }

    public void setCacheYZM(Member member) {
        // Same as setCache but stores no mobile number; handler case 3 uses it for the SMS-code
        // path.
        mConfig.setPassort(member.getPassport());
        mConfig.setFilmfly_id(member.getMemberId());
    }

    /**
     * 验证码登录
     */
    public void loginYZM1() {
        // SMS-code login over FinalHttp instead of Volley, called in this class only from
        // token(5); unlike loginYZM, it builds every parameter itself and signs them.
        startLoading();
        FinalHttp finalHttp = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        String phone = mPhoneEdit1.getText().toString().trim();
        String code = mYZM.getText().toString().trim();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("mobile", phone);
        params.put("code", code);
        params.put("noncestr", CommonUtil.getRandomString());
        // sign1 is computed from params.getUrlParams() after all other fields are put, so it
        // covers each of them; a field added after this line would not be part of the signature.
        params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
        finalHttp.post(AppInterface.memberMobileLogin(), params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o, Object... args) {
                super.onSuccess(o, args);
                if (!"".equals(o.toString()) && o != null) {
                    // A body that parses goes to handler case 5, which judges ret_code and ends
                    // loading; a body that fails to parse logs the error and ends loading here.
                    String s = new String(o.toString());
                    try {
                        JSONObject object = new JSONObject(s);
                        Message message = new Message();
                        message.obj = object;
                        message.what = 5;
                        mHandler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        endLoading();
                    }

                }

            }

            @Override
            public void onFailure(Exception e, Object... args) {
                super.onFailure(e, args);
                // A network failure only ends the loading state; no message is shown.
                endLoading();
            }
        });

    }

    /**
     * 验证码登录
     */
    public void loginYZM() {
        // Sends mobile and code with the token pair; success goes to handler case 3, and the three
        // refresh ret codes go to token(4), which calls this method again.
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        String phone = mPhoneEdit1.getText().toString().trim();
        String code = mYZM.getText().toString().trim();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("mobile", phone);
        params.put("code", code);
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberMobileLogin(), params, new TypeToken<BaseResponse<MyToken>>() {
        }.getType(), new Response.Listener<BaseResponse<MyToken>>() {
            @Override
            public void onResponse(BaseResponse<MyToken> response) {
                if (response.isSuccessed()) {
                    Message message = new Message();
                    message.obj = response.getData().getMember();
                    message.what = 3;
                    mHandler.sendMessage(message);
                } else {
                    if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                        token(4);
                    } else {
                        Utils.showToast(response.getRet_message());
                    }
                }
                endLoading();
            }
        }, errorListener);

    }

    /**
     * Countdown worker: every TIME ms it decrements Count_Num and posts a TIME tick, stopping at
     * zero or on interrupt. Example: life "3" shows "3s", then ticks show "2s" and "1s", and the
     * tick at zero re-enables the button and restores its label.
     */
    private class timeRunable implements Runnable {
        @Override
        public void run() {
            while (Count_Num > 0) {
                try {
                    Thread.sleep(TIME);
                    Count_Num--;

                    Message message = mHandler.obtainMessage();
                    message.what = TIME;
                    // sendToTarget runs the tick on mHandler's thread, so the worker itself never
                    // touches the view.
                    message.sendToTarget();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Returning on interrupt is what lets onDestroyView stop the countdown;
                    // otherwise the loop runs until Count_Num reaches zero.
                    return;
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the worker and drops queued GET_SMS and TIME messages, so no countdown tick
        // updates mTvSmsVerifyCode after the view is gone.
        if (mTimeThread != null) {
            mTimeThread.interrupt();
        }
        mHandler.removeMessages(GET_SMS);
        mHandler.removeMessages(TIME);
        super.onDestroyView();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, it turns every result into
     * UI work: 1 account login, 2 third-party login, 3 SMS login, 5 FinalHttp SMS login, plus
     * GET_SMS and TIME for the countdown. Returning false lets Handler's own handleMessage run
     * too, and that does nothing by default.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Member member = (Member) msg.obj;
                    // Caching comes first, so the passport and id are already in AppConfig when
                    // EventMsg 3 is posted and the fragment closes with 5002.
                    setCache(member);
                    Bundle bundle = new Bundle();
                    bundle.putInt("login_1", 1);
                    EventMsg eventMsg = new EventMsg(3, bundle);
                    EventBus.getDefault().post(eventMsg);
                    finishFragment(5002);
                    break;
                case 2:
                    Member member1 = (Member) msg.obj;
                    login3Status(member1);
                    break;
                case 3:
                    Member member2 = (Member) msg.obj;
                    setCacheYZM(member2);
                    Bundle bundle2 = new Bundle();
                    bundle2.putInt("login_1", 1);
                    EventMsg eventMsg2 = new EventMsg(3, bundle2);
                    EventBus.getDefault().post(eventMsg2);
                    finishFragment(5002);
                    break;
                case TIME:
                    // Each tick redraws the button: a positive count shows as, for example, "42s",
                    // and zero re-enables the button with its original label.
                    if (Count_Num <= 0) {
                        mTvSmsVerifyCode.setEnabled(true);
                        mTvSmsVerifyCode.setText("获取验证码");
                    } else {
                        mTvSmsVerifyCode.setText(Count_Num + "s");
                    }

                    break;
                case GET_SMS:
                    String str = (String) msg.obj;
                    // life must be a decimal integer string, because Integer.valueOf throws
                    // NumberFormatException otherwise; the countdown restarts from this value on a
                    // newly started worker thread.
                    Count_Num = Integer.valueOf(str);
                    mTvSmsVerifyCode.setEnabled(false);
                    mTvSmsVerifyCode.setText(Count_Num + "s");
                    mTimeThread = new Thread(new timeRunable());
                    mTimeThread.start();
                    break;
                case 5:
                    JSONObject object = (JSONObject) msg.obj;
                    try {
                        // Only ret_code "0" counts as success; unlike cases 1 and 3, nothing is
                        // written to mConfig before the event is posted.
                        if (object.getString("ret_code").equals("0")) {
                            Bundle bundle1 = new Bundle();
                            bundle1.putInt("login_1", 1);
                            EventMsg eventMsg1 = new EventMsg(3, bundle1);
                            EventBus.getDefault().post(eventMsg1);
                            finishFragment(5002);
                        } else if (object.getString("ret_code").equals("40013") || object.getString("ret_code").equals("40010") || object.getString("ret_code").equals("40011")) {
                            token(5);
                        } else {
                            Utils.showToast(object.getString("ret_message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after every outcome, including a JSON error, and ends the loading
                    // started in loginYZM1.
                    endLoading();
                    break;

            }

            return false;
        }
    });

    /**
     * 第三方登录
     */
    public void login3Status(Member member) {
        // When fill_mobile is "0", the passport, mobile and id are stored, EventMsg 1 is posted
        // with set_yzm_pwd true, and the fragment closes with 5002; any other value opens
        // ThreeBindFragment with the nickname and avatar kept from the OAuth callback.
        if (member.getFill_mobile().equals("0")) {
            mConfig.setPassort(member.getPassport());
            mConfig.setMobile(member.getMobile());
            mConfig.setFilmfly_id(member.getMemberId());
            Bundle bundle = new Bundle();
            bundle.putBoolean("set_yzm_pwd", true);
            EventMsg eventMsg = new EventMsg(1, bundle);
            EventBus.getDefault().post(eventMsg);
            finishFragment(5002);
        } else {
            startFragment(ThreeBindFragment.newInstance(mNick, mImageUrl));
        }

    }

    public void verifyMobile() {
        // Requests an SMS code for the PHONE_YZM_LOGIN service; success passes the code's life
        // value to GET_SMS to start the countdown, and the refresh ret codes go to token(3), which
        // calls this method again.
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        String phone = mPhoneEdit1.getText().toString().trim();

        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("mobile", phone);
        params.put("service_id", AppInterface.PHONE_YZM_LOGIN);
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberCode(), params, new TypeToken<BaseResponse<MessageToken>>() {
        }.getType(), new Response.Listener<BaseResponse<MessageToken>>() {
            @Override
            public void onResponse(BaseResponse<MessageToken> response) {
                if (response.isSuccessed()) {
                    Message message = mHandler.obtainMessage();
                    message.obj = response.getData().getLife();
                    message.what = GET_SMS;
                    message.sendToTarget();
                } else {
                    if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                        token(3);
                    } else {
                        Utils.showToast(response.getRet_message());
                    }
                }
                endLoading();
            }
        }, errorListener);

    }

    /**
     * 重新换取接口调用令牌
     */
    public void token(int type) {
        // Parameters are built in a fresh HashMap rather than from AppInterface.getParams and
        // carry no token pair: app key, stamp, sign, client version, device id, device OS and
        // passport.
        String time = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String versionName = DeviceUtils.getVersionName(getContext());
        String deviceID = DeviceUtils.getDeviceID(getContext());
        String passort = mConfig.getPassort();

        Map<String, String> params = new HashMap<>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("stamp", time);
        params.put("sign", sign);
        params.put("client_ver", versionName);
        params.put("device_imei", deviceID);
        params.put("device_os", AppInterface.DEVICE_OS);
        // A stored passport is sent when Utils.isNotNull accepts it; otherwise
        // AppInterface.MEMBER_PASSPORT is sent.
        if (Utils.isNotNull(passort)) {
            params.put("member_passport", passort);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>() {
        }.getType(), new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                if (response.isSuccessed()) {
                    /*接口调用令牌*/
                    mConfig.setToken(response.getData().getToken().getToken());
                    // Both halves of the new pair go into mConfig before the replay, because each
                    // replayed method reads token and token_id from mConfig when it runs.
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    // type picks the call to repeat: 1 login, 2 queryMemberLogin3 with the stored
                    // third-party fields, 3 verifyMobile, 4 loginYZM, 5 loginYZM1. An unsuccessful
                    // init response keeps the old pair and replays nothing.
                    switch (type) {
                        case 1:
                            login();
                            break;
                        case 2:
                            queryMemberLogin3(mOpenid, mNick, mImageUrl, mAccessToken, mGender, mUnionId, mType);
                            break;
                        case 3:
                            verifyMobile();
                            break;
                        case 4:
                            loginYZM();
                            break;
                        case 5:
                            loginYZM1();
                            break;

                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors on the refresh go to the same errorListener as the other
                // requests.
                errorListener.onErrorResponse(error);
            }
        });

    }

    /**
     * 三方登录
     */
    public void queryMemberLogin3(String openId, String nick, String avatar, final String accessToken, String gender, String unionId, String type) {
        // Sends the third-party identity to memberLogin3; success goes to handler case 2, and the
        // refresh ret codes go to token(2), which replays the call from the m-prefixed fields
        // rather than these arguments. Each call in this class passes exactly those fields.
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();

        Map<String, String> params = AppInterface.getParams();
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("type", type);
        params.put("open_id", openId);
        params.put("nick", nick);
        params.put("avatar", avatar);
        params.put("access_token", accessToken);
        // The QQ and Sina paths pass an empty string here, and WeChat passes the profile's
        // unionid.
        if (Utils.isNotNull(unionId)) {
            params.put("union_id", unionId);
        }
        params.put("gender", gender);
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberLogin3(), params, new TypeToken<BaseResponse<MyToken>>() {
        }.getType(), new Response.Listener<BaseResponse<MyToken>>() {
            @Override
            public void onResponse(BaseResponse<MyToken> response) {
                if (response.isSuccessed()) {
                    Message message = new Message();
                    message.obj = response.getData().getMember();
                    message.what = 2;
                    mHandler.sendMessage(message);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SSO logins come back through the activity result; this passes it to the SDK handler
        // registered for requestCode, and a result with no matching handler is ignored.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        Utils.showToast("rrrr");
    }
}
