/*
 * Lets the user edit a nickname, starting from the value passed to newInstance, and sends it to
 * the member nickname endpoint. initComponent, initData and setListener bind the views, fill the
 * field and wire the clicks, and the submit button is enabled only while the field holds text. A
 * click checks the trimmed name and its weighted length, then either posts it or opens the login
 * screen when no passport is stored. postNick hands the reply to handler, which on success posts
 * event 2006 and closes with the new name, and on certain codes runs token() to refresh the stored
 * token pair.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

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
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.SethButton;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑昵称
 */
public class NickFragment extends BaseQFragment {

    private EditText mNick;
    private ImageView mPic;
    private SethButton mBtn;
    private String mName;
    private AppConfig mConfig;
    /**
     * Message codes shared by postNick and handler to route the server reply.
     */
    private final int NICK_SUCCESS = 1;
    private final int NICK_FAIL = 2;
    /**
     * Upper bound on the weighted length computed in the submit click, not on the raw character
     * count.
     */
    private final int MAX_NUMBER=30;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The watcher detaches itself while it adjusts the caret and button, then reattaches
            // at the end, so it stays registered once.
            mNick.removeTextChangedListener(textWatcher);
            mNick.setSelection(mNick.getSelectionStart());
            // Only emptiness is tested here: a field of spaces still enables the button, and the
            // trimmed value is checked on click.
            if (mNick.length() == 0) {
                mBtn.setEnabled(false);
            } else {
                mBtn.setEnabled(true);
            }
            mNick.addTextChangedListener(textWatcher);

        }
    };

    /**
     * Stores the current nickname under the "nick" argument, which initData reads back.
     */
    public static BaseQFragment newInstance(String nick) {
        BaseQFragment fragment = new NickFragment();
        Bundle bundle = new Bundle();
        bundle.putString("nick", nick);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initComponent() {
        mNick = (EditText) getView().findViewById(R.id.edit);
        mPic = (ImageView) getView().findViewById(R.id.iv_pic);
        mBtn = (SethButton) getView().findViewById(R.id.btcommit);
    }

    @Override
    public void initData() {
        showNavBar();
        mConfig = AppConfig.getAppConfig(getContext());
        // initData expects this argument to be present, as newInstance sets it, and then puts the
        // caret after the last character.
        mName = getArguments().getString("nick");

        mNick.setText(mName);
        mNick.setSelection(mName.length());
        // The watcher is attached after setText, so filling the field does not run it, and the
        // button state is set directly just below instead.
        mNick.addTextChangedListener(textWatcher);
        if (Utils.isNotNull(mName)) {
            mBtn.setEnabled(true);
        } else {
            mBtn.setEnabled(false);
        }
        mBtn.addEditText(mNick);
    }

    @Override
    public void setListener() {


        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes the soft keyboard tied to the nickname field before the name is read and
                // checked.
                InputMethodManager inputMgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(mNick.getWindowToken(), 0);
                // The trimmed text replaces mName, so both the posted value and the name returned
                // on success are the trimmed form.
                mName = mNick.getText().toString().trim();


                // Checks run in order: format by CommonUtil.checkNick, then weighted length, then
                // login state, and any failure shows a toast or the login screen without posting.
                if (CommonUtil.checkNick(mName)) {
                    int encode = 0;
                    encode=CommonUtil.Method1(mName);
                    // characters counted by Method1 take two slots each
                    int length=mName.length()-encode+encode*2;
                    // Example: a 5-character name where Method1 returns 2 gives 5 - 2 + 2*2 = 7
                    // and passes; 16 double-weighted characters give 32 and are rejected.
                    if (length<=MAX_NUMBER){
                        // A stored passport stands for a logged-in user.
                        if (Utils.isNotNull(mConfig.getPassort())) {
                            postNick(mName);
                        } else {
                            startFragment(LoginFragment.newInstance());
                        }
                    }else{
                        Utils.showToast("超过最大限制字符个数");
                    }
                } else {
                    Utils.showToast("格式错误");
                }


            }
        });

        mPic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the field runs the watcher, which disables the button, and mName is
                // reset to match the empty field.
                mNick.setText("");
                mName = "";

            }
        });
    }

    /**
     * This sends the nickname with the stored token pair. The reply is handed to handler, and
     * NICK_FAIL is sent on transport failure or on a reply that is not valid JSON.
     */
    public void postNick(final String nick) {
        startLoading();
        final FinalHttp http = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("nick", nick);
        // A fresh random noncestr is added before signing, so each request carries a different
        // sign1.
        params.put("noncestr", CommonUtil.getRandomString());
        // sign1 is computed over the parameters added so far, so it must be the last one put;
        // anything added after it would not be covered.
        params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
        http.post(AppInterface.memberSetNick(), params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o, Object... objects) {
                super.onSuccess(o, objects);
                // A null or empty body sends no message. Loading still ends, but the user sees no
                // feedback. A body that is not valid JSON sends NICK_FAIL.
                if (o != null && !"".equals(o.toString())) {
                    String str = new String(o.toString());
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(str);
                        Message m = new Message();
                        m.obj = jsonObj;
                        m.what = NICK_SUCCESS;
                        handler.sendMessage(m);
                    } catch (Exception e) {
                        handler.sendEmptyMessage(NICK_FAIL);
                    }
                }
                // Runs on every onSuccess path, the empty-body one included.
                endLoading();
            }

            @Override
            public void onFailure(Exception e, Object... objects) {
                super.onFailure(e, objects);
                handler.sendEmptyMessage(NICK_FAIL);
                endLoading();
            }
        });
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; postNick's callbacks post
     * here and the reply is read on that thread.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case NICK_SUCCESS:
                    JSONObject json = (JSONObject) msg.obj;

                    try {
                        // A ret_code of "0" means success. The three codes below only refresh the
                        // stored token, and the nickname is not resent, so the user is told it
                        // failed and has to submit again.
                        if (json.getString("ret_code").equals("0")) {


                            Utils.showToast("修改成功");

                            // The new name goes out two ways: as an Intent extra for
                            // finishFragment with code 2006, and as event 2006 on the default
                            // EventBus for any subscriber.
                            Intent intent = new Intent();
                            intent.putExtra("nickName", mName);

                            Bundle bundle=new Bundle();
                            bundle.putString("nickName",mName);
                            EventBus.getDefault().post(new EventMsg(2006,bundle));

                            finishFragment(2006, intent);
                        } else if (json.getString("ret_code").equals("40013")
                                || json.getString("ret_code").equals("40010")
                                || json.getString("ret_code").equals("40011")) {
                            token();
                            Utils.showToast("修改失败");
                        } else {
                            Utils.showToast(json.getString("ret_message"));
                        }
                    } catch (JSONException e) {
                        // A reply lacking ret_code, or lacking ret_message in the last branch,
                        // ends here with no toast.
                        e.printStackTrace();
                    }
                    break;

                case NICK_FAIL:
                    Utils.showToast("修改失败");
                    break;
            }
            // Returning false lets the Handler run its own handleMessage too, which does nothing
            // here since it is not overridden.
            return false;
        }
    });

    /**
     * Asks the init endpoint for a fresh token pair and stores it in mConfig for the next
     * submission. The member passport falls back to AppInterface.MEMBER_PASSPORT when none is
     * stored. Only a successful response updates token and token_id; an unsuccessful one or an
     * error leaves them unchanged.
     */
    public void token() {

        String get_time = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String appVersion = DeviceUtils.getVersionName(getContext());
        String device_imei = DeviceUtils.getDeviceID(getContext());
        String passort = mConfig.getPassort();

        Map<String, String> params = new HashMap<>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("stamp", get_time);
        params.put("sign", sign);
        params.put("client_ver", appVersion);
        params.put("device_imei", device_imei);
        params.put("device_os", AppInterface.DEVICE_OS);
        if (Utils.isNotNull(passort)) {
            params.put("member_passport", passort);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }

        SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        if (response.isSuccessed()) {
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }
                });
    }


    @Override
    public int getContentViewResource() {
        return R.layout.nick_fragment;
    }

    @Override
    public String getNavTitle() {
        return "编辑昵称";
    }
}
