/*
 * Lets the user redeem a red-packet code, typed in or filled from a scanner activity. The add
 * button saves the trimmed code in mPin and calls postCoupon, which signs the parameters and posts
 * them. The callback parses the reply and hands it to mHandler as a Message. For three ret_code
 * values, mHandler calls token() once per submit; token() stores a fresh token in AppConfig and
 * resends mPin. A successful add clears the field, schedules the fragment to close and posts an
 * EventMsg on EventBus.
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

public class AddRedFragment extends BaseQFragment {

    private AppConfig mConfig;
    private SethButton mBtn;
    private ClearEditText mRedCard;
    private LinearLayout mBackText;

    /**
     * Message.what values that postCoupon's callback sends to mHandler to pick a branch.
     */
    private final int ADD_COUPON_SUCCESS = 2;
    private final int ADD_COUPON_FAIL = 3;
    private ImageView mZxingText;
    /**
     * Last submitted code; token() reads it to resend after a refresh, so it has to be set before
     * postCoupon is first called.
     */
    String mPin;
    /**
     * Guard so that a token-related reply triggers at most one refresh per button press; each
     * submit resets it to false.
     */
    private boolean mTokenRetried;
    private TextView mTt;

    /**
     * The arguments Bundle is empty; nothing is read from it later.
     */
    public static BaseFragment newInstance() {
        BaseFragment fragment = new AddRedFragment();
        Bundle data = new Bundle();
        fragment.setArguments(data);
        return fragment;
    }
    @Override
    public int getContentViewResource() {
        return R.layout.addred;
    }

    @Override
    public void initComponent() {
        // getView() has to return the inflated addred layout, so these lookups run only after the
        // view exists.
        mRedCard = (ClearEditText) getView().findViewById(R.id.et_card);
        mBtn = (SethButton) getView().findViewById(R.id.add_card_btn);
        mBackText = (LinearLayout) getView().findViewById(R.id.btn_back);
        mZxingText = (ImageView) getView().findViewById(R.id.add_zxing);
        mTt = (TextView) getView().findViewById(R.id.tt);
    }

    @Override
    public void initData() {
        // Every request reads its token pair from mConfig, so it has to be set before the button
        // can fire.
        mConfig = AppConfig.getAppConfig(getContext());
    }

    @Override
    public void setListener() {
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A code that is empty after trimming shows a prompt dialog and posts nothing; the
                // same trimmed text is what gets stored in mPin.
                if (Utils.isNull(mRedCard.getText().toString().trim())) {
                    new AlertDialog(getContext()).builder().setMsg("请输入红包换券码").show();
                } else {
                    CommonUtil.hide(getContext(), mBtn);
                    mPin = mRedCard.getText().toString().trim();
                    // The guard is reset before each post, so every new submit gets one token
                    // refresh of its own.
                    mTokenRetried = false;
                    postCoupon(mPin);
                }
            }
        });

        // While a finger moves over the scan icon the hint mTt is shown, and lifting the finger
        // hides it; returning false leaves the event unconsumed, so the icon's click listener
        // still opens the scanner.
        mZxingText.setOnTouchListener(new View.OnTouchListener() {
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
        mRedCard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mBackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            finishFragment();
            CommonUtil.hide(getContext(), mBtn);
            }
        });

        mBackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            finishFragment();
            }
        });

        mZxingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), MipcaActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 30 is what onActivityResult matches to accept the scanned text.
                startActivityForResult(intent, 30);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 30 with result code 100 is handled, and this branch expects the scanner to
        // return an Intent with extras.
        if (requestCode == 30 && resultCode == 100) {
            Bundle bundle = data.getExtras();
            String mPin = bundle.getString("result");
            String code = bundle.getString("code");
            // The scanned "result" text fills the field only when the "code" extra is also
            // present; otherwise the field keeps its text.
            if (Utils.isNotNull(code)) {
                mRedCard.setText(mPin);
            }
        }
    }
    //添加优惠券
    public void postCoupon(String pin){
        // startLoading here is matched by endLoading in both callbacks below, including the
        // empty-reply path.
        startLoading();
        FinalHttp finalHttp = new FinalHttp();
        AjaxParams params= new AjaxParams();
        // Token values are read from AppConfig at call time, so a resend after token() uses the
        // refreshed pair.
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("pin", pin);
        // A new random noncestr on each call makes a resend sign different input than the first
        // attempt.
        params.put("noncestr", CommonUtil.getRandomString());
        // sign1 covers every parameter added so far, so it has to be added last; the code is sent
        // under the name pin.
        params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
        finalHttp.post(AppInterface.couponApply(), params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o, Object... objects) {
                super.onSuccess(o, objects);
                // An empty reply sends no message and shows nothing to the user.
                if (!"".equals(o.toString()) && o != null) {
                    // Parsing happens on the callback side; a reply that is not valid JSON becomes
                    // the failure toast.
                    String s = new String(o.toString());
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(s);
                        Message message = new Message();
                        message.obj = jsonObject;
                        message.what = ADD_COUPON_SUCCESS;
                        mHandler.sendMessage(message);
                    }catch (Exception e){
                        mHandler.sendEmptyMessage(ADD_COUPON_FAIL);
                    }
                }
                endLoading();
            }
            @Override
            public void onFailure(Exception e, Object... objects) {
                super.onFailure(e, objects);
                // A transport or HTTP failure ends in the same failure toast as unparseable JSON.
                mHandler.sendEmptyMessage(ADD_COUPON_FAIL);
                endLoading();
            }
        });
    }

    /**
     * Built with a Callback and no Looper, so it runs on the Looper of the thread that constructs
     * this fragment, where the views and dialogs are handled.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case ADD_COUPON_SUCCESS:
                    JSONObject jsonObject = (JSONObject)message.obj;
                    try {
                        // "0" means success. A reply without ret_code throws JSONException, which
                        // is only logged, so the user sees nothing.
                        if(jsonObject.getString("ret_code").equals("0")){
                            Utils.showToast("添加红包成功");
                            mRedCard.setText("");
                            // The close is scheduled before the event is posted; subscribers
                            // receive an EventMsg whose Bundle has "add_red_num" set to "1".
                            finishFragment(9000);
                            Bundle bundle = new Bundle();
                            bundle.putString("add_red_num", "1");
                            EventMsg eventMsg = new EventMsg(1, bundle);
                            EventBus.getDefault().post(eventMsg);
                        } else if (!mTokenRetried && (jsonObject.getString("ret_code").equals("40013")
                                || jsonObject.getString("ret_code").equals("40010")
                                || jsonObject.getString("ret_code").equals("40011"))){
                            // Token-related codes 40013, 40010 and 40011 start a refresh once per
                            // submit, which then calls postCoupon again with mPin.
                            mTokenRetried = true;
                            token();
                        }else{
                            // Any other code, or a repeated token code, shows the server's ret_message.
                            new AlertDialog(getContext()).builder().setMsg(jsonObject.getString("ret_message")).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case ADD_COUPON_FAIL:
                    Utils.showToast("添加红包失败");
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, and a plain
            // Handler does nothing there.
            return false;
        }
    });

    @Override
    public String getNavTitle() {
        return "添加红包";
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
        Map<String, String> params = new HashMap<>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("stamp", stamp);
        params.put("sign", sign);
        params.put("client_ver", client_ver);
        params.put("device_imei", device_imei);
        params.put("device_os", AppInterface.DEVICE_OS);
        // With no stored passport, AppInterface.MEMBER_PASSPORT is sent in its place, so
        // member_passport is always present.
        if (Utils.isNotNull(memberPassport)) {
            params.put("member_passport", memberPassport);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>() {
                }.getType(), new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        // On success both token and token_id are stored before the resend, because
                        // postCoupon reads them from mConfig. mTokenRetried stays true, so a
                        // second token-related reply goes to the message dialog.
                        if (response.isSuccessed()) {
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());

                            postCoupon(mPin);

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }
        );
    }
}
