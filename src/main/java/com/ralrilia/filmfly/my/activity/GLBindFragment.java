/*
 * Shows whether WeChat, Sina Weibo and QQ accounts are bound, using a TypeStatus passed in the
 * arguments, and lets the user bind any row that is not yet bound. Tapping such a row runs the
 * social SDK's authorization and then a profile fetch. The results go into shared fields (mOpenid,
 * mNick, mImageUrl, accessToken, mGender, mUnionId, mType) and are posted to the member login
 * endpoint. A success is handed through mHandler to login3Status, which either caches passport and
 * mobile and closes, or opens ThreeBindFragment. Certain error codes make token() refresh the
 * stored token and resend the same request from those fields, so the fields must be filled before
 * that request goes out.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.ralrilia.filmfly.my.entity.Member;
import com.ralrilia.filmfly.my.entity.MyToken;
import com.ralrilia.filmfly.my.entity.TypeStatus;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.utils.OauthHelper;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.ACache;

public class GLBindFragment extends BaseQFragment {

    private LinearLayout mWxLayout;
    private LinearLayout mSinaLayout;
    private LinearLayout mQqLayout;
    private ImageView mWxImageView;
    private ImageView mSinaImageView;
    private ImageView mQqImageView;
    private TextView mWxName;
    private TextView mSinaName;
    private TextView mQqName;
    private TextView mWxBind;
    private TextView mSinaBind;
    private TextView mQqBind;
    private AppConfig mConfig;
    /**
     * Per-platform bind flags read from the arguments; each getter is compared against "1", which
     * means already bound, both for the labels and to decide whether a tap does anything.
     */
    private TypeStatus mStatus;
    LinearLayout mBack;
    /**
     * Platform code sent as the "type" parameter: "1" for WeChat, "2" for Sina, "3" for QQ. Each
     * click handler sets it, and token() reads it again when resending the request.
     */
    String mType;
    /**
     * This field and the ones below hold the profile from the last authorization so that token()
     * can resend it without asking the user again.
     */
    private String mNick;
    String mOpenid;
    String mGender;
    /**
     * Only the WeChat profile callback assigns this; the Sina and QQ paths pass "" directly
     * instead.
     */
    String mUnionId = "";
    private String mImageUrl;
    String accessToken;
    /**
     * One social service instance handles authorization and profile requests for all three
     * platforms.
     */
    UMSocialService controller = UMServiceFactory.getUMSocialService("com.umeng.login");

    /**
     * Stores the status under the key "status", which initData reads back; TypeStatus must
     * therefore be Serializable.
     */
    public static BaseFragment newInstance(TypeStatus s) {
        BaseFragment fragment = new GLBindFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status", s);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Every lookup goes through getView(), so this can only run once the fragment's view has been
     * inflated from getContentViewResource.
     */
    @Override
    public void initComponent() {
        mWxLayout = (LinearLayout) getView().findViewById(R.id.wx_layout);
        mSinaLayout = (LinearLayout) getView().findViewById(R.id.sina_layout);
        mQqLayout = (LinearLayout) getView().findViewById(R.id.qq_layout);
        mWxImageView = (ImageView) getView().findViewById(R.id.wx_imageview);
        mSinaImageView = (ImageView) getView().findViewById(R.id.sina_imageview);
        mQqImageView = (ImageView) getView().findViewById(R.id.qq_imageview);
        mWxName = (TextView) getView().findViewById(R.id.wx_name);
        mSinaName = (TextView) getView().findViewById(R.id.sina_name);
        mQqName = (TextView) getView().findViewById(R.id.qq_name);
        mWxBind = (TextView) getView().findViewById(R.id.wx_bind);
        mSinaBind = (TextView) getView().findViewById(R.id.sina_bind);
        mQqBind = (TextView) getView().findViewById(R.id.qq_bind);
        mBack = (LinearLayout) getView().findViewById(R.id.btn_back);
    }

    @Override
    public void initData() {
        // The config is loaded here because queryMemberLogin3 and token() both read and write the
        // session token through it.
        mConfig = AppConfig.getAppConfig(getContext());
        mStatus = (TypeStatus) getArguments().getSerializable("status");
       // Without a status the bind labels keep whatever the layout defines.
       if(mStatus!=null){
            // Each platform follows the same rule: "1" shows the bound label in blue_normal, and
            // any other value shows the bind-now label in main_bg_color.
            if(mStatus.getWechat().equals("1")){
                mWxBind.setText("已绑定");
                mWxBind.setTextColor(getResources().getColor(R.color.blue_normal));
            }else{
                mWxBind.setText("立即绑定");
                mWxBind.setTextColor(getResources().getColor(R.color.main_bg_color));
            }
           if(mStatus.getSinaWeibo().equals("1")){
               mSinaBind.setText("已绑定");
               mSinaBind.setTextColor(getResources().getColor(R.color.blue_normal));
           }else{
               mSinaBind.setText("立即绑定");
               mSinaBind.setTextColor(getResources().getColor(R.color.main_bg_color));
           }
           if(mStatus.getQq().equals("1")){
               mQqBind.setText("已绑定");
               mQqBind.setTextColor(getResources().getColor(R.color.blue_normal));
           }else{
               mQqBind.setText("立即绑定");
               mQqBind.setTextColor(getResources().getColor(R.color.main_bg_color));
           }
       }
    }

    @Override
    public void setListener() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back row just closes this fragment; no bind state is returned.
                finishFragment();
            }
        });
        mWxLayout.setOnClickListener(new View.OnClickListener() {//微信登录
            @Override
            public void onClick(View v) {
                // A tap on an already bound platform is ignored.
                if (!mStatus.getWechat().equals("1")) {
                    mType = "1";
                    // The WeChat handler is registered with the SDK on each tap, before
                    // doOauthVerify needs it.
                    UMWXHandler wxHandler = new UMWXHandler(getActivity(), "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET");
                    wxHandler.addToSocialSDK();
                    // Error and cancel callbacks call endLoading. The success path leaves the
                    // indicator running until queryMemberLogin3's response handler ends it.
                    startLoading();
                    controller.doOauthVerify(getActivity(), SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {
                        @Override
                        public void onError(SocializeException e, SHARE_MEDIA share_media) {
                            System.out.println("onError" + e.toString());
                            endLoading();
                        }

                        @Override
                        public void onComplete(Bundle bundle, SHARE_MEDIA share_media) {
                            // WeChat's access token comes from the authorization bundle; the
                            // profile map below is not used for it.
                            accessToken = bundle.getString("access_token");
                            controller.getPlatformInfo(getActivity(), SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {
                                @Override
                                public void onComplete(int status, Map<String, Object> info) {
                                    // Only status 200 with a non-null map proceeds. For example,
                                    // status 500 only logs the status and ends loading.
                                    if (status == 200 && info != null) {
                                        // Builds a key=value dump of the profile for the debug log
                                        // and leaves out access_token.
                                        StringBuilder sb = new StringBuilder();
                                        Set<String> keys = info.keySet();
                                        for (String key : keys) {
                                            if (!"access_token".equals(key)) {
                                                sb.append(key + "=" + info.get(key).toString() + "\r\n");
                                            }
                                        }
                                        mNick = (String) info.get("nickname");
                                        mImageUrl = (String) info.get("headimgurl");
                                        mUnionId = (String) info.get("unionid");
                                        // Concatenating with "" turns a non-string sex value into
                                        // text, and a missing key becomes "null".
                                        mGender = info.get("sex") + "";
                                        mOpenid = info.get("openid") + "";
                                        // mType is "1" here, so queryMemberLogin3 sends the union
                                        // id along with the openid.
                                        queryMemberLogin3(mOpenid, mNick, mImageUrl, accessToken, mUnionId, mGender, mType);
                                        Log.d("TestData", sb.toString());
                                    } else {
                                        Log.d("TestData", "发生错误：" + status);
                                        endLoading();
                                    }
                                }

                                @Override
                                public void onStart() {

                                }
                            });
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media) {
                            System.out.println("onCancel");
                            endLoading();
                        }

                        @Override
                        public void onStart(SHARE_MEDIA share_media) {
                            System.out.println("onStart");
                        }
                    });
                }
            }
        });
        mSinaLayout.setOnClickListener(new View.OnClickListener() {//sina登录
            @Override
            public void onClick(View v) {
                // mType must be set before any callback fires, because token() later reuses it to
                // choose the union id argument.
                if (!mStatus.getSinaWeibo().equals("1")) {
                    startLoading();
                    mType = "2";
                    // If the SDK already holds a Sina authorization, the profile is fetched
                    // directly and the authorization step is skipped.
                    if (OauthHelper.isAuthenticated(getContext(), SHARE_MEDIA.SINA)) {
                        controller.getPlatformInfo(getContext(), SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {
                            @Override
                            public void onStart() {
                                // In this branch the indicator is dismissed as soon as the profile
                                // request starts. queryMemberLogin3 shows it again when it runs.
                                endLoading();
                            }

                            @Override
                            public void onComplete(int status, Map<String, Object> info) {
                                if (status == 200 && info != null) {
                                    // Sina's uid serves as open_id. The access token is taken from
                                    // the profile map rather than an authorization bundle.
                                    mOpenid = info.get("uid") + "";
                                    mNick = (String) info.get("screen_name");
                                    mImageUrl = (String) info.get("profile_image_url");
                                    accessToken = (String) info.get("access_token");
                                    mGender = info.get("gender") + "";
                                    // Sina passes "" as the union id, the same as the retry in
                                    // token() does for type "2".
                                    queryMemberLogin3(mOpenid, mNick, mImageUrl, accessToken, "", mGender, mType);
                                } else {
                                    Log.d("TestData", "发生错误：" + info);
                                    endLoading();
                                }
                            }
                        });
                    } else {
                        controller.doOauthVerify(getActivity(), SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
                            @Override
                            public void onError(SocializeException e, SHARE_MEDIA share_media) {
                                endLoading();
                            }

                            @Override
                            public void onComplete(Bundle bundle, SHARE_MEDIA share_media) {
                                // The authorization counts only when the bundle has a non-empty
                                // uid. Otherwise a failure toast is shown and loading stops.
                                if (bundle != null && !TextUtils.isEmpty(bundle.getString("uid"))) {
                                    controller.getPlatformInfo(getActivity(), SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {
                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onComplete(int status, Map<String, Object> info) {
                                            if (status == 200 && info != null) {
                                                StringBuilder sb = new StringBuilder();
                                                Set<String> keys = info.keySet();
                                                for (String key : keys) {
                                                    if (!"access_token".equals(key)) {
                                                        sb.append(key + "=" + info.get(key).toString() + "\r\n");
                                                    }
                                                }
                                                // Same field mapping as the already-authorized
                                                // branch, so both Sina routes send identical
                                                // parameters.
                                                mOpenid = info.get("uid") + "";
                                                mNick = (String) info.get("screen_name");
                                                mImageUrl = (String) info.get("profile_image_url");
                                                accessToken = (String) info.get("access_token");
                                                mGender = info.get("gender") + "";
                                                queryMemberLogin3(mOpenid, mNick, mImageUrl, accessToken, "", mGender, mType);
                                                Log.d("TestData", sb.toString());
                                            } else {
                                                Log.d("TestData", "发生错误：" + status);
                                                endLoading();
                                            }
                                        }
                                    });
                                } else {
                                    Toast.makeText(getActivity(), "授权失败", Toast.LENGTH_SHORT).show();
                                    endLoading();
                                }
                            }

                            @Override
                            public void onCancel(SHARE_MEDIA share_media) {
                                endLoading();
                            }

                            @Override
                            public void onStart(SHARE_MEDIA share_media) {

                            }
                        });
                    }
                }

            }
        });
        mQqLayout.setOnClickListener(new View.OnClickListener() {//qq登录
            @Override
            public void onClick(View v) {
                // QQ follows the WeChat pattern but starts the loading indicator before
                // registering its handler.
                if (!mStatus.getQq().equals("1")) {
                    startLoading();
                    mType = "3";
                    // The QQ handler is registered on each tap, before authorization is requested.
                    UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(getActivity(), "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
                    qqSsoHandler.addToSocialSDK();
                    controller.doOauthVerify(getActivity(), SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {
                        @Override
                        public void onError(SocializeException e, SHARE_MEDIA share_media) {
                            endLoading();
                        }

                        @Override
                        public void onComplete(Bundle bundle, SHARE_MEDIA share_media) {
                            //获取相关授权信息
                            if (bundle != null && !TextUtils.isEmpty(bundle.getString("uid"))) {
                                // For QQ, open_id and access token come from the authorization
                                // bundle; the profile supplies only nick, avatar and gender.
                                mOpenid = bundle.getString("uid");
                                accessToken = bundle.getString("access_token");
                                controller.getPlatformInfo(getActivity(), SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onComplete(int status, Map<String, Object> info) {
                                        if (status == 200 && info != null) {
                                            StringBuilder sb = new StringBuilder();
                                            Set<String> keys = info.keySet();
                                            for (String key : keys) {
                                                // Unlike the other platforms, this dump includes
                                                // access_token.
                                                sb.append(key + "=" + info.get(key).toString() + "\r\n");
                                            }
                                            mNick = (String) info.get("screen_name");
                                            mImageUrl = (String) info.get("profile_image_url");
                                            mGender = info.get("gender") + "";
                                            // The union id is "" for QQ, so only type "1" ever
                                            // sends union_id.
                                            queryMemberLogin3(mOpenid, mNick, mImageUrl, accessToken, "", mGender, mType);
                                        } else {
                                            endLoading();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(getActivity(), "授权失败", Toast.LENGTH_SHORT).show();
                                endLoading();
                            }
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media) {
                            endLoading();
                        }

                        @Override
                        public void onStart(SHARE_MEDIA share_media) {

                        }
                    });
                }
            }
        });

    }

    @Override
    public int getContentViewResource() {
        // Layout whose ids initComponent looks up.
        return R.layout.three_bind_set_fragment;
    }

    @Override
    public String getNavTitle() {
        return "帐号设置";
    }


    /**
     * Posts the collected profile together with the stored token and token_id to the member login
     * endpoint. The request is kept in mQueryRequest, and network failures go to the shared
     * errorListener.
     */
    public void queryMemberLogin3(String open_id, String nick, String avatar, String access_token, String unionid, String gender, String type) {
        // Calling this again shows loading even if a click handler already did, so token()'s retry
        // also shows the indicator.
        startLoading();
        // The token is read from the config on each call, which is why token() must save the new
        // values before it retries.
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("type", type);
        params.put("open_id", open_id);
        params.put("nick", nick);
        params.put("avatar", avatar);
        params.put("access_token", access_token);
        // union_id is added only when Utils.isNotNull accepts the value. Every other parameter is
        // put unconditionally.
        if (Utils.isNotNull(unionid)) {
            params.put("union_id", unionid);
        }
        params.put("gender", gender);
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberLogin3(), params,
                new TypeToken<BaseResponse<MyToken>>() {
                }.getType(), new Response.Listener<BaseResponse<MyToken>>() {
                    @Override
                    public void onResponse(final BaseResponse<MyToken> response) {
                        if (response.isSuccessed()) {
                            // The member is passed through mHandler with what = 2 instead of
                            // calling login3Status here, so navigation runs from the handler's
                            // message queue.
                            Message message = new Message();
                            message.obj = response.getData().getMember();
                            message.what = 2;
                            mHandler.sendMessage(message);
                        } else {
                            // these codes trigger a token refresh followed by a retry
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                                // The refresh and retry run asynchronously. This response still
                                // falls through to endLoading, and the retry shows loading again.
                                token();
                            } else {
                                // Any other failure code only shows the server message. The user
                                // can tap the row again to retry.
                                Utils.showToast(response.getRet_message());
                            }
                        }
                        // Runs for success and failure alike, so the indicator started by the
                        // click handler or the retry always ends here.
                        endLoading();
                    }
                }, errorListener);
    }

    /**
     * Requests a new session token from the init endpoint, signed with stamp and sign and carrying
     * client version, device id and OS. On success it stores the token and resends the login from
     * the saved fields. A failed init response or network error does nothing further, because
     * loading was already ended by the caller's response.
     */
    public void token() {
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String version = DeviceUtils.getVersionName(getContext());
        String deviceImei = DeviceUtils.getDeviceID(getContext());
        String passport = mConfig.getPassort();
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("stamp", stamp);
        params.put("sign", sign);
        params.put("client_ver", version);
        params.put("device_imei", deviceImei);
        params.put("device_os", AppInterface.DEVICE_OS);
        // The member passport falls back to the AppInterface default when the config has none.
        if (Utils.isNotNull(passport)) {
            params.put("member_passport", passport);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        if (response.isSuccessed()) {
                            // Both values must be saved before the retry, since queryMemberLogin3
                            // reads token and token_id from mConfig rather than taking them as
                            // arguments.
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            // The retry resends the WeChat unionid from the first attempt. The
                            // Sina and QQ retries pass "" for the union id.
                            queryMemberLogin3(mOpenid, mNick, mImageUrl, accessToken, "1".equals(mType) ? mUnionId : "", mGender, mType);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }

    /**
     * A fill_mobile value of "0" completes the flow here. The passport is cached with
     * passport_timeout as its lifetime, and the mobile is cached without one. The fragment then
     * finishes with result code 5002. Any other value opens ThreeBindFragment with the nick and
     * avatar from the last authorization, then calls finish with this class for both arguments.
     */
    public void login3Status(Member member) {
        ACache cache = ACache.get(getContext());
        if(member.getFill_mobile().equals("0")){
            // Integer.valueOf throws NumberFormatException if passport_timeout is not a plain
            // integer string, and in that case the cache writes and finish are skipped.
            cache.put("passport", member.getPassport(), Integer.valueOf(member.getPassport_timeout()));
            cache.put("mobile", member.getMobile());
            finishFragment(5002);
        }else{
            startFragment(ThreeBindFragment.newInstance(mNick,mImageUrl));
            finish(GLBindFragment.class,GLBindFragment.class);
        }
    }

    /**
     * Created when the fragment is constructed, so it binds to that thread's Looper. Only what ==
     * 2 is handled. Returning false lets Handler.handleMessage run after the callback as well.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 2) {
                Member member = (Member) msg.obj;
                login3Status(member);
            }
            return false;
        }
    });

}
