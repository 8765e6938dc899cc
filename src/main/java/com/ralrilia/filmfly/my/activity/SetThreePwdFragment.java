/*
 * Final step of setting a password: the code and phone arrive as arguments, the user types a new
 * password, and the phone, code and MD5 of the password go to memberMobile3. On success the
 * returned MyToken is sent to mHandler. The handler stores the passport and mobile in AppConfig,
 * posts an EventMsg with set_three_pwd true on the default EventBus, and makes two finish calls.
 * If the request returns 40013, 40010 or 40011, token refreshes the token pair through pubInit and
 * calls putQuery again.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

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
import com.ralrilia.filmfly.my.entity.MyToken;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

public class SetThreePwdFragment extends BaseQFragment {

    private ClearEditText mEdit;
    private SethButton mSetBtn;
    private String mCode, mPhone;
    private AppConfig mConfig;

    /**
     * Stores code and phone in the arguments; initData reads them back, so the fragment must be
     * created through this method.
     */
    public static BaseFragment newInstance(String code, String phone) {

        BaseFragment newFragment = new SetThreePwdFragment();
        Bundle bundle = new Bundle();
        bundle.putString("code", code);
        bundle.putString("phone", phone);
        newFragment.setArguments(bundle);

        return newFragment;
    }

    @Override
    public void initComponent() {

        mEdit = (ClearEditText) getView().findViewById(R.id.psd);
        mSetBtn = (SethButton) getView().findViewById(R.id.sure);
    }

    @Override
    public void initData() {
        showNavBar();

        mConfig = AppConfig.getAppConfig(getContext());
        mCode = getArguments().getString("code");
        mPhone = getArguments().getString("phone");
        // Registers the password field with the button, which starts with no listener until
        // setListener runs.
        mSetBtn.addEditText(mEdit);

    }

    @Override
    public void setListener() {
        mSetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before validating; CommonUtil.checkPassword alone
                // decides whether the trimmed text is accepted.
                CommonUtil.hide(getContext(), mEdit);
                if (CommonUtil.checkPassword(mEdit.getText().toString().trim())) {
                    putQuery();
                } else {
                    Utils.showToast("密码格式出错！！");
                }
            }
        });
    }

    /**
     * Only what == 1 is handled; putQuery sends that message on success with the MyToken as obj.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    MyToken data = (MyToken) msg.obj;
                    // The passport comes from the response's member, while the saved mobile is the
                    // phone passed in as an argument.
                    mConfig.setPassort(data.getMember().getPassport());
                    mConfig.setMobile(mPhone);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("set_three_pwd", true);
                    // Subscribers to the default EventBus receive code 1 with the set_three_pwd
                    // flag.
                    EventMsg eventMsg = new EventMsg(1, bundle);
                    EventBus.getDefault().post(eventMsg);
                    // First finish call passes this class and LoginFragment; the second passes
                    // LoginFragment twice.
                    finish(SetThreePwdFragment.class, LoginFragment.class);
                    finish(LoginFragment.class, LoginFragment.class);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Uses the stored token pair plus the code and phone from the arguments; the password is sent
     * as the MD5 of its trimmed text.
     */
    public void putQuery() {

        startLoading();

        final String token = mConfig.getToken();
        final String token_id = mConfig.getToken_id();
        final String pwd = Md5Utils.md5(mEdit.getText().toString().trim());

        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("mobile", mPhone);
        params.put("code", mCode);
        params.put("pwd", pwd);

        mQueryRequest = SethVolleyUtils.post(AppInterface.memberMobile3(), params, new TypeToken<BaseResponse<MyToken>>() {
        }.getType(), new Response.Listener<BaseResponse<MyToken>>() {
            @Override
            public void onResponse(BaseResponse<MyToken> response) {

                if (response.isSuccessed()) {
                    // The handler does the follow-up work, including AppConfig writes, EventBus
                    // post and finishing.
                    Message message = new Message();
                    message.obj = response.getData();
                    message.what = 1;
                    mHandler.sendMessage(message);
                } else {
                    // These codes trigger token(), which stores a new token and then runs putQuery
                    // again; other failures show the server's message.
                    if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                        token();
                    } else {
                        Utils.showToast(response.getRet_message());
                    }
                }

                // Loading ends on every response; the retry starts loading again itself.
                endLoading();
            }
        }, errorListener);

    }


    /**
     * Builds the same init parameters as on the other screens, using the stored passport when
     * Utils.isNotNull accepts it and the default constant otherwise.
     */
    public void token() {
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
                // An unsuccessful init response is dropped, so there is no retry.
                if (response.isSuccessed()) {

                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    // Runs the password request again with the token that was just saved.
                    putQuery();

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
    public int getContentViewResource() {
        return R.layout.set_three_password_fragment;
    }

    @Override
    public String getNavTitle() {
        return "设置密码";
    }

}
