/*
 * Lets a signed-in user redeem a voucher code, typed in or filled from a scanner activity, with an
 * optional password sent as an MD5 hash. The add button checks the input, saves it in mCode and
 * mPwd, and calls postQuan, which signs the parameters and posts them. The callback parses the
 * reply and hands it to mHandler as a Message, which shows the outcome. For three ret_code values,
 * mHandler calls token() once per submit; token() stores a fresh token in AppConfig and resends
 * from the saved mCode and mPwd, so those fields must be set before postQuan runs.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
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
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.dialog.AlertDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.Md5Utils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.ClearEditText;
import com.ralrilia.filmfly.base.widget.SethButton;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class AddQuanFragment extends BaseQFragment {

    private AppConfig mConfig;
    private LinearLayout mBack;
    private SethButton mBtAdd;
    private ClearEditText mEtAdd;
    private ClearEditText mEtPwd;
    private ImageView mZxing;
    private TextView mTitle;
    private TextView mTt;

    /**
     * Message.what values that postQuan's callback and token() send to mHandler to pick a branch.
     */
    private final int ADD_QUAN_SUCCESS = 0;
    private final int ADD_QUAN_FAIL = 1;
    /**
     * Holds the last submitted code, so token() can resend it after a refresh without reading the
     * field again.
     */
    private String mCode;
    /**
     * MD5 digest of the password, or null when the password box was blank; a null value leaves the
     * pwd parameter out of the request.
     */
    private String mPwd;
    /**
     * Guard so that a token-related reply triggers at most one refresh per button press; each
     * submit resets it to false.
     */
    private boolean mTokenRetried;

    /**
     * The arguments Bundle is empty; nothing is read from it later.
     */
    public static BaseFragment newInstance() {
        BaseFragment fragment = new AddQuanFragment();
        Bundle data = new Bundle();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.add_quan_fragment;
    }

    @Override
    public void initComponent() {
        // getView() has to return the inflated layout from getContentViewResource, so this runs
        // only after the view exists.
        mBack = (LinearLayout) getView().findViewById(R.id.btn_back);
        mTitle = (TextView) getView().findViewById(R.id.title);
        mZxing = (ImageView) getView().findViewById(R.id.add_zxing);
        mEtAdd = (ClearEditText) getView().findViewById(R.id.et_card);
        mEtPwd = (ClearEditText) getView().findViewById(R.id.et_password);
        mBtAdd = (SethButton) getView().findViewById(R.id.add_card_btn);
        mTt = (TextView) getView().findViewById(R.id.tt);
    }

    @Override
    public void initData() {
        // Every request and the passport check read mConfig, so it has to be set before any
        // listener below can fire.
        mConfig = AppConfig.getAppConfig(getContext());
    }

    @Override
    public void setListener() {
        mBtAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A code that is empty after trimming shows a prompt dialog and sends nothing; the
                // same trimmed text is what gets stored in mCode.
                if (Utils.isNull(mEtAdd.getText().toString().trim())) {
                    new AlertDialog(getContext()).builder().setMsg("请输入兑换券码").show();
                } else {
                    CommonUtil.hide(getContext(), mBtAdd);  // 收起软键盘
                    mCode = mEtAdd.getText().toString().trim();
                    String pwd = mEtPwd.getText().toString().trim();
                    // For example, a password of "abc" is sent as its MD5 digest, while a blank or
                    // all-space password becomes null.
                    mPwd = Utils.isNull(pwd) ? null : Md5Utils.md5(pwd);
                    // With no stored passport, the user is sent to the login screen instead of
                    // posting, and the retry flag is left as it was.
                    if (Utils.isNotNull(mConfig.getPassort())) {
                        mTokenRetried = false;
                        postQuan(mCode, mPwd);
                    } else {
                        startFragment(LoginFragment.newInstance());
                    }
                }
            }
        });

        // While a finger moves over the scan icon the hint mTt is shown, and lifting the finger
        // hides it; returning false leaves the event unconsumed, so the click listener set below
        // still opens the scanner.
        mZxing.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (mTt.getVisibility() == View.VISIBLE) {
                            mTt.setVisibility(View.GONE);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mTt.getVisibility() == View.GONE) {
                            mTt.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                return false;
            }
        });

        mEtAdd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The scan icon hides as soon as the code field holds any text and comes back when
                // the field is emptied, so scanning is offered only for an empty field.
                if (s.toString().length() > 0) {
                    if (mZxing.getVisibility() == View.VISIBLE) {
                        mZxing.setVisibility(View.GONE);
                    }
                } else {
                    if (mZxing.getVisibility() == View.GONE) {
                        mZxing.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });


        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Closes the soft keyboard before the fragment is left.
            CommonUtil.hide(getContext(), mEtAdd);
            finishFragment();
            }
        });

        mZxing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), MipcaActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 40 is what onActivityResult matches to accept the scanned text.
                startActivityForResult(intent, 40);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 40 with result code 100 is handled, and this branch expects the scanner to
        // return an Intent with extras; its "result" extra becomes the code field's text.
        if (requestCode == 40 && resultCode == 100) {
            Bundle bundle = data.getExtras();
            String code = bundle.getString("code");
            String mPin = bundle.getString("result");
            mEtAdd.setText(mPin);
            if (Utils.isNotNull(code)) {
                mEtAdd.setText(mPin);
            }
        }
    }

    //添加兑换券
    public void postQuan(String pin, String pwd) {
        // Each startLoading here is matched by endLoading in both callbacks, including the
        // empty-reply path, so the indicator is cleared in every case.
        startLoading();
        FinalHttp finalHttp = new FinalHttp();
        AjaxParams params = new AjaxParams();
        // Token values are read from AppConfig at call time, so a resend after token() picks up
        // the refreshed pair.
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("code", pin);
        if (Utils.isNotNull(pwd)) {
            params.put("pwd", pwd);
        }
        // A new random noncestr is added on each call, so a resend signs different input than the
        // first attempt.
        params.put("noncestr", CommonUtil.getRandomString());
        // sign1 is computed over every parameter added so far, so it has to be added last; any
        // parameter put after this line would not be covered by the signature.
        params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
        finalHttp.post(AppInterface.quanApply(), params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o, Object... objects) {
                super.onSuccess(o, objects);
                // An empty reply sends no message. The user gets no toast or dialog in that case.
                // A reply that is not valid JSON is reported as a failure.
                if (!"".equals(o.toString()) && o != null) {
                    // Parsing happens on the callback side, and only the resulting JSONObject is
                    // passed to mHandler, where the views and dialogs are handled.
                    String s = new String(o.toString());
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(s);
                        Message message = new Message();
                        message.obj = jsonObject;
                        message.what = ADD_QUAN_SUCCESS;
                        mHandler.sendMessage(message);
                    } catch (Exception e) {
                        mHandler.sendEmptyMessage(ADD_QUAN_FAIL);
                    }
                }
                endLoading();
            }

            @Override
            public void onFailure(Exception e, Object... objects) {
                super.onFailure(e, objects);
                // A transport or HTTP failure ends in the same failure toast as unparseable JSON.
                mHandler.sendEmptyMessage(ADD_QUAN_FAIL);
                endLoading();
            }
        });
    }

    /**
     * Built with a Callback and no Looper, so it runs on the Looper of the thread that constructs
     * this fragment; both postQuan's callback and token() report through it.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case ADD_QUAN_SUCCESS:
                    JSONObject jsonObject = (JSONObject) message.obj;
                    try {
                        // "0" means success. Other codes go to the token check or the dialog. A
                        // reply without ret_code throws JSONException, which is only logged, so
                        // the user sees nothing.
                        if (jsonObject.getString("ret_code").equals("0")) {
                            Utils.showToast("添加券成功");
                            mEtAdd.setText("");
                            mEtPwd.setText("");
                            // The close is scheduled before the event is posted; subscribers
                            // receive an EventMsg whose Bundle has "add_quan_num" set to "1".
                            finishFragment(8000);
                            Bundle bundle = new Bundle();
                            bundle.putString("add_quan_num", "1");
                            EventMsg eventMsg = new EventMsg(1, bundle);
                            EventBus.getDefault().post(eventMsg);
                        } else if (!mTokenRetried && (jsonObject.getString("ret_code").equals("40013")
                                || jsonObject.getString("ret_code").equals("40010")
                                || jsonObject.getString("ret_code").equals("40011"))) {
                            // Token-related codes go here instead of to a dialog, once per submit.
                            // A successful refresh calls postQuan again with the saved mCode and mPwd.
                            mTokenRetried = true;
                            token(); //获取token的方法
                        } else {
                            // Any other code, or a repeated token code, shows the server's
                            // ret_message as it is.
                            new AlertDialog(getContext()).builder().setMsg(jsonObject.getString("ret_message")).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case ADD_QUAN_FAIL:
                    Utils.showToast("添加券失败");
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, and a plain
            // Handler does nothing there.
            return false;
        }
    });

    @Override
    public String getNavTitle() {
        return "";
    }

    /**
     * Requests a fresh token from pubInit with a stamp, sign, app version, device id and OS, and
     * parses the reply into BaseResponse<RToken> through a Gson TypeToken.
     */
    public void token() {
        final String stamp = CommonUtil.getStamp();
        final String sign = CommonUtil.getSign();
        final String client_ver = DeviceUtils.getVersionName(getContext());
        final String device_imei = DeviceUtils.getDeviceID(getContext());
        String memberPassport = mConfig.getPassort();
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("stamp", stamp);
        params.put("sign", sign);
        params.put("client_ver", client_ver);
        params.put("device_imei", device_imei);
        params.put("device_os", AppInterface.DEVICE_OS);
        // With no stored passport, AppInterface.MEMBER_PASSPORT is sent in its place, so the
        // request always carries a member_passport value.
        if (Utils.isNotNull(memberPassport)) {
            params.put("member_passport", memberPassport);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>() {
                }.getType(), new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        // Only a successful reply triggers the resend. A failed reply or a network
                        // error is reported as a failure, with no retry.
                        if (response.isSuccessed()) {
                            // Both token and token_id are stored before the resend, because
                            // postQuan reads them from mConfig. mTokenRetried stays true, so a
                            // second token-related reply ends in the message dialog instead of
                            // another refresh.
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            postQuan(mCode, mPwd);
                        } else {
                            mHandler.sendEmptyMessage(ADD_QUAN_FAIL);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        mHandler.sendEmptyMessage(ADD_QUAN_FAIL);
                    }
                }
        );
    }
}
