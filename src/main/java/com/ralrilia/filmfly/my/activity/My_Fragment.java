/*
 * Drives the member tab. refresh() checks for a stored passport and either shows the login button
 * or posts the token pair to the profile endpoint, whose result reaches the views through
 * mHandler. The avatar flow has three hops. A click starts a camera or album intent on the parent
 * fragment. The picked path comes back as an EventMsg and is sent to Crop. The crop result arrives
 * as an ImageMsg that triggers uploadAvatar(). Both network calls share one recovery path: on any
 * of three listed ret codes they call token(), which stores a fresh token and token_id in
 * AppConfig and then repeats the call that failed.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.event.ImageMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.Setting;
import com.ralrilia.filmfly.base.activity.BaseQFragmentEventBus;
import com.ralrilia.filmfly.base.dialog.ActionSheetDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.BitmapManager;
import com.ralrilia.filmfly.my.entity.MyToken;
import com.ralrilia.filmfly.my.entity.Profile;
import com.soundcloud.android.crop.Crop;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 我的: the fourth main tab. Shows the member's avatar and nick (or a login button when no
 * passport is stored) and opens the account screens. Every entry but the settings needs a login.
 * Its avatar takes a new picture: camera or album (started on MainFragment, which hands the result
 * back as EventMsg 1 with my_url), a square crop (MainActivity hands it back as ImageMsg 6709), and
 * the upload.
 */
public class My_Fragment extends BaseQFragmentEventBus {

    private LinearLayout mHeader;
    private ImageView mAvatar;
    private TextView mNick;
    private TextView mLogin;
    private AppConfig mConfig;
    private BitmapManager mManager;

    /**
     * What codes for mHandler: PROFILE_SUCCESS carries the Profile in msg.obj, and AVATAR_SUCCESS
     * carries nothing.
     */
    private final int PROFILE_SUCCESS = 0;
    private final int AVATAR_SUCCESS = 1;
    // 相机, 相册 (the request codes MainFragment hands back)
    private final int PICKER_IMAGE_CAMERA = 2542;
    private final int PICKER_IMAGE_PHOTO = 2254;
    /**
     * Fixed paths under Setting.DIR_HEAD_IMAGE. The camera writes camera.jpg through EXTRA_OUTPUT,
     * and Crop writes its square to crop.jpg, which uploadAvatar() later reads back. Each new pick
     * overwrites them. The folder is created in the avatar click handler before either file is
     * used.
     */
    private final File mCameraFile = new File(Setting.DIR_HEAD_IMAGE, "camera.jpg");
    private final File mCropFile = new File(Setting.DIR_HEAD_IMAGE, "crop.jpg");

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

    /**
     * Caches the four views that refresh() and mHandler update; getView() must already return the
     * inflated layout here.
     */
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
        // mConfig must be set before refresh(), which reads the passport from it on its first
        // line.
        mConfig = AppConfig.getAppConfig(getContext());
        mManager = new BitmapManager();
        refresh();
    }

    /**
     * Logged out: only the login button shows. Logged in: the profile is loaded.
     */
    public void refresh() {
        // The passport alone decides the logged-in state. The stored mobile shows at once and
        // stays until the profile's nick or mobile replaces it.
        if (Utils.isNotNull(mConfig.getPassort())) {
            mLogin.setVisibility(View.GONE);
            mNick.setVisibility(View.VISIBLE);
            mNick.setText(mConfig.getMobile());
            queryProfile();
        } else {
            mLogin.setVisibility(View.VISIBLE);
            mNick.setVisibility(View.GONE);
            // Logged out, the avatar is reset to the placeholder drawable so the last member's
            // picture does not stay on screen.
            mAvatar.setImageResource(R.drawable.loading_z);
        }
    }

    /**
     * Posts the stored token_id and token with the shared AppInterface params and keeps the
     * request in mQueryRequest. On success the Profile goes to mHandler. On ret code 40013, 40010
     * or 40011 it goes through token(1), which stores a new token and calls this method again. On
     * any other failure the server's ret_message is toasted.
     */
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
                // endLoading() runs here even after token(1), because token() is asynchronous; the
                // retried queryProfile() starts loading again on its own.
                endLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network failure only stops the loading indicator, and the view keeps what it
                // showed.
                endLoading();
            }
        });
    }

    /**
     * Returning false lets the Handler's own handleMessage run as well, which does nothing for a
     * plain Handler.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == PROFILE_SUCCESS) {
                Profile profile = (Profile) msg.obj;
                // The nick wins, and an empty nick falls back to the profile's mobile. A missing
                // avatar leaves the image already in mAvatar.
                if (Utils.isNotNull(profile.getNick())) {
                    mNick.setText(profile.getNick());
                } else {
                    mNick.setText(profile.getMobile());
                }
                if (Utils.isNotNull(profile.getAvatar())) {
                    mManager.loadBitmap(profile.getAvatar(), mAvatar);
                }
            } else if (msg.what == AVATAR_SUCCESS) {
                // Posts EventMsg 3 with my_fragment = 1. This fragment's onEventMainThread turns
                // it into refresh(), so the new avatar is fetched with the profile.
                Bundle bundle = new Bundle();
                bundle.putInt("my_fragment", 1);
                EventBus.getDefault().post(new EventMsg(3, bundle));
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
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a passport the avatar click opens login instead of the picker.
                if (!Utils.isNotNull(mConfig.getPassort())) {
                    startFragment(LoginFragment.newInstance());
                    return;
                }
                // Creates the head-image folder so the camera and Crop can write their files
                // there. mkdirs() returns false when the folder already exists, and that result is
                // not checked.
                new File(Setting.DIR_HEAD_IMAGE).mkdirs();
                new ActionSheetDialog(getContext()).builder()
                        .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
                                // The camera writes the full picture to mCameraFile, so the result
                                // intent itself is not needed; the returning event only has to say
                                // which code came back.
                                getParentFragment().startActivityForResult(intent, PICKER_IMAGE_CAMERA);
                            }
                        }).addSheetItem("从手机相册选择", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // The album path is not read from this intent. onEventMainThread
                                // takes it from the my_data string of the returning event.
                                getParentFragment().startActivityForResult(intent, PICKER_IMAGE_PHOTO);
                            }
                        }).show();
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
                // Settings bypass openLogged(), so they open without a login.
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
        // msg.data is used with no null check, so every EventMsg posted must carry a Bundle.
        // Missing keys read as 0 or false, so an unrelated event matches none of the tests below.
        Bundle b = msg.data;
        if (b.getInt("my_fragment") == 1 || b.getInt("login_1") == 1 || b.getBoolean("set_yzm_pwd")
                || b.getBoolean("set_three_pwd") || b.getInt("logout") == 1 || b.getInt("clear_success") == 1
                || msg.msg == 2006) {
            refresh();
        }
        // A picture from the camera or the album goes to the square crop.
        if (msg.msg == 1 && (b.getInt("my_url") == PICKER_IMAGE_CAMERA || b.getInt("my_url") == PICKER_IMAGE_PHOTO)) {
            // Camera returns the path of the file set as EXTRA_OUTPUT, and album returns the path
            // in my_data. For example, my_url 2254 with my_data naming a gallery file crops that
            // file. An empty path skips the crop.
            String path = b.getInt("my_url") == PICKER_IMAGE_CAMERA ? mCameraFile.getPath() : b.getString("my_data");
            if (Utils.isNotNull(path)) {
                // Crop is started on the activity, not this fragment. The square is capped at 150
                // by 150 and written over mCropFile.
                Crop.of(Uri.fromFile(new File(path)), Uri.fromFile(mCropFile)).asSquare().withMaxSize(150, 150).start(getActivity());
            }
        }
    }

    /**
     * The crop's result: the square is uploaded as the new avatar.
     */
    public void onEventMainThread(ImageMsg msg) {
        if (msg.msg == 6709) {
            uploadAvatar();
        }
    }

    /**
     * Sends the cropped file Base64-encoded (DEFAULT flags, as PhotoChangeFragment does).
     */
    public void uploadAvatar() {
        // Reads the whole crop file into one array sized by its length. A missing or unreadable
        // file returns here before startLoading(), so no request is sent and no indicator is left
        // spinning.
        String img;
        try {
            FileInputStream in = new FileInputStream(mCropFile);
            byte[] data = new byte[(int) mCropFile.length()];
            in.read(data);
            in.close();
            // Base64.DEFAULT wraps the output with a line break every 76 characters.
            img = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        startLoading();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", mConfig.getToken_id());
        params.put("token", mConfig.getToken());
        params.put("avatar", img);
        // Same response handling as queryProfile(). The token retry here is token(2), which
        // re-reads and re-sends the crop file.
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberSetAvatar(), params, new TypeToken<BaseResponse<MyToken>>() {
        }.getType(), new Response.Listener<BaseResponse<MyToken>>() {
            @Override
            public void onResponse(BaseResponse<MyToken> response) {
                if (response.isSuccessed()) {
                    mHandler.sendEmptyMessage(AVATAR_SUCCESS);
                } else if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                    token(2);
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

    /**
     * 获取令牌
     */
    public void token(final int t) {
        // Asks pubInit for a new token pair, sending app key, stamp, sign, version name, device id
        // and OS. It sends the stored passport, or AppInterface.MEMBER_PASSPORT when none is
        // stored. On success it saves token and token_id in mConfig and resumes: t = 1 calls
        // queryProfile(), t = 2 calls uploadAvatar(), and any other value only saves the token.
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
        // Unlike the two member calls, this request is not kept in mQueryRequest.
        SethVolleyUtils.post(AppInterface.pubInit(), params1, new TypeToken<BaseResponse<RToken>>() {
        }.getType(), new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                if (response.isSuccessed()) {
                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    // No endLoading() on this path, since the caller already ended loading and the
                    // repeated call starts its own.
                    if (t == 1) {
                        queryProfile();
                    } else if (t == 2) {
                        uploadAvatar();
                    }
                } else {
                    // A failed token request only ends loading; the original call is not repeated.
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
