/*
 * Settings screen with a push on/off switch saved in shared preferences, cache clearing, links to
 * the about and feedback pages, and logout. logout posts the signed token pair, and mHandler reads
 * the JSON reply. On "0" it empties the stored passport, token, token_id and filmfly id and calls
 * token(2), which renews the token, posts a logout EventMsg and closes the fragment. For the three
 * listed error codes, token(1) renews and runs logout again. mConfig holds the credentials that
 * every step reads and writes.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.dialog.AlertDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.SharedUtil;
import com.ralrilia.filmfly.base.widget.SethButton;
import com.tencent.android.tpush.XGPushManager;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class MySetFragment extends BaseQFragment{

    /**
     * Message codes that logout sends to mHandler; handleMessage switches on them.
     */
    private final int LOGOUT_SUCCESS = 0;
    private final int LOGOUT_FAIL = 1;

    private CheckBox mPushCheckbox;
    private LinearLayout mCacheLayout;
    private LinearLayout mAboutLayout;
    private LinearLayout mIdeasLayout;
    private SethButton mLogOut;

    private AppConfig mConfig;

    public static BaseQFragment newInstance(){
        BaseQFragment bf = new MySetFragment();
        Bundle bundle = new Bundle();
        bf.setArguments(bundle);
        return bf;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.setting_fragment;
    }

    @Override
    public String getNavTitle() {
        return "设置";
    }

    @Override
    public void initComponent() {
        mPushCheckbox = (CheckBox) getView().findViewById(R.id.push_checkbox);
        mCacheLayout = (LinearLayout) getView().findViewById(R.id.clear_cache);
        mAboutLayout = (LinearLayout) getView().findViewById(R.id.about_film);
        mIdeasLayout = (LinearLayout) getView().findViewById(R.id.ideas);
        mLogOut = (SethButton) getView().findViewById(R.id.logout_fragment);
    }

    @Override
    public void initData() {
        showNavBar();
        mConfig = AppConfig.getAppConfig(getContext());
        // The logout button is shown only when Utils.isNotNull accepts the stored passport;
        // otherwise it is hidden.
        if (Utils.isNotNull(mConfig.getPassort())){
            mLogOut.setVisibility(View.VISIBLE);
        }else{
            mLogOut.setVisibility(View.GONE);
        }

        // The checkbox starts from the saved isOpenPush value, which defaults to false when
        // nothing has been saved.
        boolean isOpenPush = SharedUtil.getBoolean(getActivity(), "isOpenPush", false);
        mPushCheckbox.setChecked(isOpenPush);
    }

    @Override
    public void setListener() {
        /**
         * push开关设置
         */
        mPushCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                System.out.println("isChecked"+isChecked);
                // Registers or unregisters with XGPushManager first, then saves the choice so that
                // initData restores the checkbox next time.
                if(isChecked){
                    XGPushManager.registerPush(getActivity());
                }else{
                    XGPushManager.unregisterPush(getActivity());
                }
                SharedUtil.putBoolean(getActivity(),"isOpenPush",isChecked);
            }
        });

        mCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the whole stored config, then tells EventBus subscribers through an
                // EventMsg of type 2 whose bundle holds clear_success = 1.
                mConfig.clear();
                Utils.showToast("清除缓存成功");

                Bundle bundle = new Bundle();
                bundle.putInt("clear_success", 1);
                EventMsg eventMsg = new EventMsg(2, bundle);
                EventBus.getDefault().post(eventMsg);
            }

        });

        mAboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(AboutFragment.newInstance());
            }
        });

        mIdeasLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(SuggestionFragment.newInstance());
            }
        });

        mLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logout runs only from the confirm button; the cancel handler does nothing
                // further.
                new AlertDialog(getContext()).builder().setMsg("确认退出吗").setPositiveButton("确认", new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        logout();
                    }
                }).setNegativeButton("取消", new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                    }
                }).show();
            }
        });
    }

    /**
     * Builds the same signed request as MyRedFragment.postCoupon but without a pin. sign1 covers
     * only the parameters put before it, so it is added last. The JSON reply is handled as
     * LOGOUT_SUCCESS and anything else as LOGOUT_FAIL.
     */
    private void logout(){
        startLoading();
        FinalHttp finalHttp = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        params.put("app_key",AppInterface.APP_KEY);
        params.put("token",token);
        params.put("token_id",token_id);

        params.put("noncestr", CommonUtil.getRandomString());
        String sign = CommonUtil.getSignValue(params.getUrlParams());
        params.put("sign1", sign);
        finalHttp.post(AppInterface.memberLogout(), params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t, Object... values) {
                super.onSuccess(t, values);
                // A null or empty body sends no message, so the user sees neither
                // success nor failure. Only the spinner stops. A non-JSON body reports failure.
                if (t != null && !"".equals(t.toString())) {
                    String json = new String(t.toString());
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(json);
                        Message message = new Message();
                        message.obj = jsonObject;
                        message.what = LOGOUT_SUCCESS;
                        mHandler.sendMessage(message);
                    } catch (Exception e) {
                        mHandler.sendEmptyMessage(LOGOUT_FAIL);
                    }
                }
                // Runs for every success callback, including an empty body, so the spinner always
                // stops.
                endLoading();
            }

            @Override
            public void onFailure(Exception error, Object... msg) {
                super.onFailure(error, msg);
                mHandler.sendEmptyMessage(LOGOUT_FAIL);
                endLoading();
            }
        });
    }

    /**
     * Built with only a Callback, so it runs on the Looper of the thread that creates this
     * fragment. Every logout reply is handled here, and returning false lets the Handler's own
     * handleMessage run as well.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case LOGOUT_SUCCESS:

                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        // On "0", every stored credential is emptied before token(2), so the
                        // renewal request is built from the cleared passport.
                        if (obj.getString("ret_code").equals("0")){
                            mConfig.setPassort("");
                            mConfig.setToken("");
                            mConfig.setToken_id("");
                            mConfig.setFilmfly_id("");
                            token(2);
                        }else if (obj.getString("ret_code").equals("40013") || obj.getString("ret_code").equals("40010") || obj.getString("ret_code").equals("40011")){
                            // token(1) renews the token and, if that succeeds, calls logout again
                            // with the new pair.
                            token(1);
                        }else {
                            Utils.showToast(obj.getString("ret_message"));
                        }
                    } catch (JSONException e) {
                        // A reply without ret_code, or without ret_message in the last branch, is
                        // only logged and no toast is shown.
                        e.printStackTrace();
                    }
                    break;
                case LOGOUT_FAIL:
                    Utils.showToast("退出失败");
                    break;
            }
            return false;
        }
    });

    /**
     * Renews the token the same way as the coupon screen, then continues by flag. Flag 1 retries
     * logout once the renewal succeeds. Flag 2 posts the logout event and closes this fragment,
     * whether or not the renewal succeeds.
     */
    public void token(final int flag){
                String timeStamp = CommonUtil.getStamp();
                String sign = CommonUtil.getSign();
                String versionName = DeviceUtils.getVersionName(getContext());
                String deviceID = DeviceUtils.getDeviceID(getContext());
                String passport =mConfig.getPassort();

                Map<String, String> map = new HashMap<String,String>();
                map.put("app_key", AppInterface.APP_KEY);
                map.put("stamp",timeStamp);
                map.put("sign",sign);
                map.put("client_ver", versionName);
                map.put("device_imei", deviceID);
                map.put("device_os", AppInterface.DEVICE_OS);

                // A stored passport is sent when Utils.isNotNull accepts it; otherwise the fixed
                // AppInterface.MEMBER_PASSPORT is sent.
                if (Utils.isNotNull(passport)){
                    map.put("member_passport", passport);
                }else{
                    map.put("member_passport",AppInterface.MEMBER_PASSPORT);
                }

                SethVolleyUtils.post(AppInterface.pubInit(), map, new TypeToken<BaseResponse<RToken>>(){}.getType(), new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        // The new token fields are saved before anything else, so both the logout
                        // retry and the event subscribers read them from mConfig.
                        if (response.isSuccessed()){
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            // With flag 1, a refused or failed renewal ends here with no retry and
                            // no message.
                            if (flag == 1){
                                logout();
                            }
                        }
                        if (flag == 2){
                            // The logout event is posted only after the renewal, so subscribers
                            // see the post-logout token; a refused renewal leaves it empty and
                            // the next request renews it.
                            Bundle bundle = new Bundle();
                            bundle.putInt("logout", 1);
                            EventMsg eventMsg = new EventMsg(2, bundle);
                            EventBus.getDefault().post(eventMsg);
                            finish(MySetFragment.class,MySetFragment.class,false);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (flag == 2){
                            // The server has logged out already, so the logout ends here too.
                            Bundle bundle = new Bundle();
                            bundle.putInt("logout", 1);
                            EventBus.getDefault().post(new EventMsg(2, bundle));
                            finish(MySetFragment.class,MySetFragment.class,false);
                        }
                    }
                });
    }
}
