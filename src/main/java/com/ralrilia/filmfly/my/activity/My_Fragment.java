package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * 我的: the fourth main tab. Shows the member's avatar and nick (or a login button when no
 * passport is stored) and opens the account screens. Every entry but the settings needs a login.
 */
public class My_Fragment extends BaseQFragmentEventBus {

    private LinearLayout mHeader;
    private ImageView mAvatar;
    private TextView mNick;
    private TextView mLogin;
    private AppConfig mConfig;
    private BitmapManager mManager;

    private final int PROFILE_SUCCESS = 0;

    public My_Fragment() {
    }

    @Override
    public int getContentViewResource() {
        return R.layout.my_fragment;
    }

    @Override
    public String getNavTitle() {
        return "我的";
    }

    @Override
    public void initComponent() {
        mHeader = (LinearLayout) getView().findViewById(R.id.my_header);
        mAvatar = (ImageView) getView().findViewById(R.id.my_avatar);
        mNick = (TextView) getView().findViewById(R.id.my_nick);
        mLogin = (TextView) getView().findViewById(R.id.my_login);
    }

    @Override
    public void initData() {
        showNavBar();
        hideBackBtn();
        mConfig = AppConfig.getAppConfig(getContext());
        mManager = new BitmapManager();
        refresh();
    }

    /**
     * Logged out: only the login button shows. Logged in: the profile is loaded.
     */
    public void refresh() {
        if (Utils.isNotNull(mConfig.getPassort())) {
            mLogin.setVisibility(View.GONE);
            mNick.setVisibility(View.VISIBLE);
            mNick.setText(mConfig.getMobile());
            queryProfile();
        } else {
            mLogin.setVisibility(View.VISIBLE);
            mNick.setVisibility(View.GONE);
            mAvatar.setImageResource(R.drawable.loading_z);
        }
    }

    public void queryProfile() {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberGetProfile(), params, new TypeToken<BaseResponse<MyToken>>() {
        }.getType(), new Response.Listener<BaseResponse<MyToken>>() {
            @Override
            public void onResponse(BaseResponse<MyToken> response) {
                if (response.isSuccessed()) {
                    Message msg = new Message();
                    msg.obj = response.getData().getProfile();
                    msg.what = PROFILE_SUCCESS;
                    mHandler.sendMessage(msg);
                } else if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                    token(1);
                } else {
                    Utils.showToast(response.getRet_message());
                }
                endLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                endLoading();
            }
        });
    }

    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == PROFILE_SUCCESS) {
                Profile profile = (Profile) msg.obj;
                if (Utils.isNotNull(profile.getNick())) {
                    mNick.setText(profile.getNick());
                } else {
                    mNick.setText(profile.getMobile());
                }
                if (Utils.isNotNull(profile.getAvatar())) {
                    mManager.loadBitmap(profile.getAvatar(), mAvatar);
                }
            }
            return false;
        }
    });

    /**
     * Opens the screen, or the login screen when no passport is stored.
     */
    private void openLogged(BaseFragment fragment) {
        if (Utils.isNotNull(mConfig.getPassort())) {
            startFragment(fragment);
        } else {
            startFragment(LoginFragment.newInstance());
        }
    }

    @Override
    public void setListener() {
        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(LoginFragment.newInstance());
            }
        });
        mHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogged(MyProfileFragment.newInstance());
            }
        });
        getView().findViewById(R.id.my_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogged(MyOrderFragment.newInstance());
            }
        });
        getView().findViewById(R.id.my_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogged(MyAccountFragment.newInstance(""));
            }
        });
        getView().findViewById(R.id.my_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogged(MyCardFragment.newInstance());
            }
        });
        getView().findViewById(R.id.my_quan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogged(MyQuanFragment.newInstance());
            }
        });
        getView().findViewById(R.id.my_red).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogged(MyRedFragment.newInstance());
            }
        });
        getView().findViewById(R.id.my_care).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogged(CareMainFragment.newInstance());
            }
        });
        getView().findViewById(R.id.my_faved).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogged(CinemaFavedFragment.newInstance());
            }
        });
        getView().findViewById(R.id.my_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogged(MyCommentFragment.newInstance());
            }
        });
        getView().findViewById(R.id.my_activities).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogged(MyActivitiesFragment.newInstance());
            }
        });
        getView().findViewById(R.id.my_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogged(MessageCenterFragment.newInstance());
            }
        });
        getView().findViewById(R.id.my_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(MySetFragment.newInstance());
            }
        });
    }

    /**
     * Reloads on the events that change who is logged in or how they look: the tab being chosen
     * or a new avatar (3, my_fragment), login (3, login_1; 1, set_yzm_pwd / set_three_pwd),
     * logout or cleared cache (2, logout / clear_success) and a new nick (2006).
     */
    @Override
    public void onEventMainThread(EventMsg msg) {
        Bundle b = msg.data;
        if (b.getInt("my_fragment") == 1 || b.getInt("login_1") == 1 || b.getBoolean("set_yzm_pwd")
                || b.getBoolean("set_three_pwd") || b.getInt("logout") == 1 || b.getInt("clear_success") == 1
                || msg.msg == 2006) {
            refresh();
        }
    }

    /**
     * 获取令牌
     */
    public void token(final int t) {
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
        SethVolleyUtils.post(AppInterface.pubInit(), params1, new TypeToken<BaseResponse<RToken>>() {
        }.getType(), new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                if (response.isSuccessed()) {
                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    if (t == 1) {
                        queryProfile();
                    }
                } else if (response.getRet_message().equals("sign错误")) {
                    try {
                        Thread.sleep(1000);
                        if (t == 1) {
                            queryProfile();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
    }
}
