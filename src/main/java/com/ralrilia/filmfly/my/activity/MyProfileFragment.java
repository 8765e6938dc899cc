/*
 * Loads the member profile, shows nick, mobile and avatar, and sends each row tap to its edit
 * screen. initData queries only when a passport is stored, and the reply goes through mHandler,
 * which sets mProfile and fills the views. Three return codes from the profile call trigger
 * token(1): it fetches a new token from the init endpoint, stores it in AppConfig and runs
 * queryProfile again. Results from the nick and mobile screens, and bus events after a login or a
 * new avatar, also run queryProfile, which replaces mProfile each time.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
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
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.BitmapManager;
import com.ralrilia.filmfly.my.entity.MyToken;
import com.ralrilia.filmfly.my.entity.Profile;

import java.util.HashMap;
import java.util.Map;

/**
 * 个人资料: avatar, nick and bound mobile from member/get_profile, each opening the screen that
 * changes it, plus the password change and the linked QQ/WeChat/Weibo accounts. Logging out is in
 * MySetFragment. Without a login each entry opens the login screen, and the profile loads after it.
 */
public class MyProfileFragment extends BaseQFragmentEventBus {

    private ImageView mAvatar;
    private TextView mNick;
    private TextView mMobile;
    private AppConfig mConfig;
    /**
     * Created in initData and used only to load the avatar into mAvatar.
     */
    private BitmapManager mManager;
    /**
     * Last loaded profile; it is null until the first successful reply, so each reader in this
     * class checks it first.
     */
    private Profile mProfile;

    /**
     * Message code for a loaded profile; it is the only what value mHandler acts on.
     */
    private final int PROFILE_SUCCESS = 0;

    public static BaseFragment newInstance() {
        BaseFragment fragment = new MyProfileFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.my_profile_fragment;
    }

    @Override
    public String getNavTitle() {
        return "个人资料";
    }

    @Override
    public void initComponent() {
        mAvatar = (ImageView) getView().findViewById(R.id.profile_avatar);
        mNick = (TextView) getView().findViewById(R.id.profile_nick);
        mMobile = (TextView) getView().findViewById(R.id.profile_mobile);
    }

    @Override
    public void initData() {
        showNavBar();
        mConfig = AppConfig.getAppConfig(getContext());
        mManager = new BitmapManager();
        // Without a passport nothing loads and the views keep their layout text until a login
        // event runs queryProfile.
        if (Utils.isNotNull(mConfig.getPassort())) {
            queryProfile();
        }
    }

    /**
     * Without a stored passport the login screen opens instead and this returns false.
     */
    private boolean logged() {
        if (Utils.isNotNull(mConfig.getPassort())) {
            return true;
        }
        // Opening login is a side effect, so each row uses this call as a guard before starting
        // its own screen.
        startFragment(LoginFragment.newInstance());
        return false;
    }

    /**
     * Posts the stored token and token_id to the profile endpoint. Every reply path ends the
     * loading indicator, including the token-refresh path, whose repeated query starts it again.
     */
    public void queryProfile() {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        // The request is kept in the inherited mQueryRequest, which replaces any earlier
        // reference.
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberGetProfile(), params, new TypeToken<BaseResponse<MyToken>>() {
        }.getType(), new Response.Listener<BaseResponse<MyToken>>() {
            @Override
            public void onResponse(BaseResponse<MyToken> response) {
                if (response.isSuccessed()) {
                    // The profile goes to mHandler as msg.obj with what PROFILE_SUCCESS; the views
                    // change only when the handler runs.
                    Message msg = new Message();
                    msg.obj = response.getData().getProfile();
                    msg.what = PROFILE_SUCCESS;
                    mHandler.sendMessage(msg);
                } else if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                    // For these three return codes the token is refreshed, and because the
                    // argument is 1 the profile is queried again once the new token is stored.
                    token(1);
                } else {
                    // Any other failure shows the server's message and leaves the views and
                    // mProfile as they were.
                    Utils.showToast(response.getRet_message());
                }
                endLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network error only ends the loading indicator; nothing is shown and mProfile
                // keeps its last value.
                endLoading();
            }
        });
    }

    /**
     * Handler(Callback) binds to the looper of the thread that creates this fragment, so
     * handleMessage runs on that thread.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == PROFILE_SUCCESS) {
                mProfile = (Profile) msg.obj;
                mNick.setText(mProfile.getNick());
                mMobile.setText(mProfile.getMobile());
                // The avatar loads only when the profile has one; otherwise mAvatar keeps its
                // current image.
                if (Utils.isNotNull(mProfile.getAvatar())) {
                    mManager.loadBitmap(mProfile.getAvatar(), mAvatar);
                }
            }
            // Returning false lets Handler's own handleMessage run as well; a plain Handler does
            // nothing there.
            return false;
        }
    });

    /**
     * The bound mobile from the profile, or the one stored at login until the profile has loaded.
     */
    private String mobile() {
        // If mProfile is null or its mobile fails Utils.isNotNull, the mobile stored in AppConfig
        // is used.
        return mProfile != null && Utils.isNotNull(mProfile.getMobile()) ? mProfile.getMobile() : mConfig.getMobile();
    }

    @Override
    public void setListener() {
        getView().findViewById(R.id.profile_avatar_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (logged()) {
                    // Before the profile loads, an empty string is passed as the current avatar.
                    startFragment(PhotoChangeFragment.newInstance(mProfile != null ? mProfile.getAvatar() : ""));
                }
            }
        });
        getView().findViewById(R.id.profile_nick_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The nick is read before the login check; a missing nick or profile becomes an
                // empty string, and 2006 is the request code.
                String nick = mProfile != null ? mProfile.getNick() : null;
                if (logged()) {
                    startFragmentForResult(NickFragment.newInstance(nick != null ? nick : ""), 2006);
                }
            }
        });
        getView().findViewById(R.id.profile_mobile_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 12: the member's own login mobile (11 would be a movie card's).
                if (logged()) {
                    // 20010 is the request code; onFragmentResult reloads when 20010 comes back as
                    // the result code.
                    startFragmentForResult(ModifyNewBindPhoneFragment.newInstance(12, mobile(), ""), 20010);
                }
            }
        });
        getView().findViewById(R.id.profile_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (logged()) {
                    // Opened without a request code, so its return does not by itself reload the
                    // profile here.
                    startFragment(ModifyPassword.newInstance(0, "", mobile()));
                }
            }
        });
        getView().findViewById(R.id.profile_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link screen needs the current link states, which come with the profile.
                if (logged() && mProfile != null && mProfile.getBind() != null) {
                    // When logged in but before the profile arrives, the tap does nothing.
                    startFragment(GLBindFragment.newInstance(mProfile.getBind()));
                }
            }
        });
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // The test is on resultCode, so the nick and mobile screens trigger a reload only by
        // returning 2006 or 20010 as their result; any other result leaves the views unchanged.
        if (resultCode == 2006 || resultCode == 20010) {
            queryProfile();
        }
    }

    /**
     * Reloads after a login (3, login_1; 1, set_yzm_pwd / set_three_pwd) and after a new avatar
     * (3, my_fragment).
     */
    @Override
    public void onEventMainThread(EventMsg msg) {
        Bundle b = msg.data;
        // Missing keys read as 0 or false, so only events carrying one of these keys reload;
        // msg.data must not be null, or this line throws.
        if (b.getInt("my_fragment") == 1 || b.getInt("login_1") == 1 || b.getBoolean("set_yzm_pwd")
                || b.getBoolean("set_three_pwd")) {
            queryProfile();
        }
    }

    /**
     * 获取令牌
     */
    public void token(final int t) {
        // Builds the init parameters: app key, stamp and sign from CommonUtil, client version,
        // device id, device OS, and the member passport or, when none is stored, the default from
        // AppInterface.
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
        if (Utils.isNotNull(member_passport)) {
            params1.put("member_passport", member_passport);
        } else {
            params1.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        // Unlike the profile query, this request is not kept in mQueryRequest.
        SethVolleyUtils.post(AppInterface.pubInit(), params1, new TypeToken<BaseResponse<RToken>>() {
        }.getType(), new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                if (response.isSuccessed()) {
                    // The new token and token_id are saved before the retry, because queryProfile
                    // reads them back from AppConfig.
                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    // Only t == 1 reruns the profile query; any other value only stores the token.
                    if (t == 1) {
                        queryProfile();
                    }
                } else {
                    // On failure only loading ends; the profile is not retried, so the views keep
                    // their last values.
                    endLoading();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                endLoading();
            }
        });
    }
}
