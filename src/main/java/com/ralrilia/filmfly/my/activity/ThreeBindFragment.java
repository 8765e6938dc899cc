/*
 * Binds a phone number to a third-party login, showing the nickname and avatar passed through
 * newInstance. On a click, a number that passes format validation goes to queryExists, which posts
 * it with the stored token. A successful reply hands the server's exists value through mHandler to
 * GetYZMFragment along with the number. Codes 40013, 40010 or 40011 call token(), which stores a
 * new token and calls queryExists again. Other failures show the server message and end loading.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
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
import com.ralrilia.filmfly.base.widget.CircleImageView;
import com.ralrilia.filmfly.base.widget.ClearEditText;
import com.ralrilia.filmfly.base.widget.SethButton;
import com.ralrilia.filmfly.my.entity.MyToken;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

/**
 * <p>说明:第三方绑定手机号</p>
 */
public class ThreeBindFragment extends BaseQFragment {
    private LinearLayout mBackBtn;
    private CircleImageView mImageView;
    private TextView mName;
    private SethButton mBtn;
    private ClearEditText mClearEdit;
    private AppConfig mConfig;

    private final int MOBILE_SUCCESS = 0x00;
    private final int MOBILE_FAIL = 0x01;
    private FinalBitmap fb;
    private BitmapDisplayConfig config;
    private String mNick, mImageUrl;

    /**
     * Argument keys "nick" and "url" are read back in initData.
     */
    public static BaseFragment newInstance(String nick, String url) {
        BaseFragment fragment = new ThreeBindFragment();
        Bundle args = new Bundle();
        args.putString("nick", nick);
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initComponent() {
        mBackBtn = (LinearLayout) getView().findViewById(R.id.btn_back);
        mImageView = (CircleImageView) getView().findViewById(R.id.bind_touxiang);
        mName = (TextView) getView().findViewById(R.id.name);
        mClearEdit = (ClearEditText) getView().findViewById(R.id.clear_bind);
        mBtn = (SethButton) getView().findViewById(R.id.bind_btn);
    }

    @Override
    public void initData() {
        mConfig = AppConfig.getAppConfig(getContext());
        // Must run before fb.display below, because initImage creates fb.
        initImage();
        mNick = getArguments().getString("nick");
        mImageUrl = getArguments().getString("url");
        mBtn.addEditText(mClearEdit);
        // Uses the loading placeholder set in initImage but not config, so the avatar is not sized
        // by config.
        fb.display(mImageView, mImageUrl);
        mName.setText(mNick);
    }

    private void initImage() {
        fb = FinalBitmap.create(getContext());
        fb.configLoadingImage(R.drawable.loading_z);
        config = new BitmapDisplayConfig();
        config.setAnimation(new Animation() {
        });
        config.setAnimationType(0);
        // Half the screen width, e.g. 1080 pixels gives a 540-pixel square.
        int width = (int) Math.floor(getContext().getResources().getDisplayMetrics().widthPixels / 2);
        config.setBitmapHeight(width);
        config.setBitmapWidth(width);
    }

    @Override
    public void setListener() {
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishFragment();
            }
        });

        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = mClearEdit.getText().toString().trim();
                // Only numbers that pass isMobileNO reach queryExists; everything else just shows
                // a toast.
                if (!Utils.isMobileNO(number)) {
                    Utils.showToast("请输入正确的手机格式");
                } else {
                    queryExists();
                }
            }
        });
    }

    // 查询绑定手机号是否存在
    public void queryExists() {
        // Loading stays on until the handler opens the next screen, or until a failure branch here
        // or in token() ends it.
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        // Starts from the shared base parameters and adds the token pair from mConfig plus the
        // trimmed number.
        Map<String, String> params = AppInterface.getParams();

        params.put("token_id", token_id);
        params.put("token", token);
        params.put("mobile", mClearEdit.getText().toString().trim());
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberMobile2(),
                params,
                new TypeToken<BaseResponse<MyToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<MyToken>>() {

                    @Override
                    public void onResponse(BaseResponse<MyToken> response) {
                        if (response.isSuccessed()) {
                            Message msg = new Message();
                            // exists is passed as obj; the handler casts it to String.
                            msg.obj = response.getData().getExists();
                            msg.what = MOBILE_SUCCESS;
                            mHandler.sendMessage(msg);
                        } else if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                            token();
                        } else {
                            Utils.showToast(response.getRet_message());
                            endLoading();
                        }


                    }
                },
                errorListener);
    }

    /*
  token
   */
    public void token() {

        String stamp = CommonUtil.getStamp();

        String sign = CommonUtil.getSign();
        String client_ver = DeviceUtils.getVersionName(getContext());
        String device_imei = DeviceUtils.getDeviceID(getContext());
        String member_passport = mConfig.getPassort();

        Map<String, String> params = new HashMap<String, String>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("stamp", stamp);
        params.put("sign", sign);
        params.put("client_ver", client_ver);
        params.put("device_imei", device_imei);
        params.put("device_os", AppInterface.DEVICE_OS);
        if (Utils.isNotNull(member_passport)) {
            params.put("member_passport", member_passport);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }

        SethVolleyUtils.post(AppInterface.pubInit(), params,
                new TypeToken<BaseResponse<RToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<RToken>>() {

                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        if (response.isSuccessed()) {
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            // Runs after both values are saved, so the retried query sends the new
                            // token.
                            queryExists();
                        } else {
                            Utils.showToast(response.getRet_message());
                            endLoading();
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.showToast("网络异常，请稍后重试");
                        endLoading();
                    }

                });
    }

    /**
     * Default constructor binds to the Looper of the thread that creates the fragment; only
     * MOBILE_SUCCESS is handled.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MOBILE_SUCCESS:
                    String concrentNumber = (String) msg.obj;
                    // Reads the number from the field again rather than from the request, so an
                    // edit made during the query changes what is passed on.
                    startFragment(GetYZMFragment.newInstance(
                            mClearEdit.getText().toString().trim(),
                            concrentNumber));
                    endLoading();
                    break;
            }
        }
    };

    @Override
    public int getContentViewResource() {
        return R.layout.three_bind_phone_fragment;
    }

    @Override
    public String getNavTitle() {
        return "绑定手机号";
    }
}
