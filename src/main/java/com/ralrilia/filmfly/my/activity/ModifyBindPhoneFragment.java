/*
 * Lets a logged-in user move a bound mobile number from an old number to a new one, either for a
 * card (type 11, which also needs the card password) or for the account itself (type 12, which
 * needs an SMS code). Clicks on the SMS link and the commit button check the input and send
 * requests. Every result then passes through one main-thread Handler, which either updates the
 * resend countdown or finishes the fragment with the new number. A reply whose ret_code marks the
 * token as stale calls token(), which stores a fresh token and repeats the original request. A
 * worker thread and the Handler share Count_Num to drive the countdown, and onDestroyView stops
 * both.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.ralrilia.filmfly.my.entity.MessageToken;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.ACache;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyBindPhoneFragment extends BaseQFragment {
    /**
     * Holds the passport, token and token_id read before each request, and receives refreshed
     * tokens from token().
     */
    private AppConfig mConfig;
    private ClearEditText mOld;
    private ClearEditText mNew;
    private ClearEditText mCode;
    private SethButton mBtn;
    private TextView mDx;
    private EditText mEtcard;
    private RelativeLayout mLl;
    //11 card phone, 12 account phone
    private int mType;
    /**
     * Card id from the arguments, sent as card_id by modifyPhoneCard, including when token()
     * retries it.
     */
    private String mId;
    private static final int GET_SMS = 1002;
    /**
     * Seconds left before another SMS code may be requested. The worker thread decrements it and
     * the Handler reads it, so both threads share this value. It starts at DELAY_TIME but is
     * overwritten by the server's life value on each GET_SMS.
     */
    private int Count_Num = DELAY_TIME;
    private static final int DELAY_TIME = 60;
    /**
     * Serves both as the sleep period in milliseconds and as the Handler message code for a
     * countdown tick. It must stay distinct from GET_SMS and from the request result codes 1 and
     * 2.
     */
    private static final int TIME = 1000;
    /**
     * Kept so onDestroyView can interrupt the countdown when the view goes away.
     */
    private Thread mTimeThread;
    private String mNewPhone="";
    private LinearLayout mLogin;

    /**
     * Stores type and id in the arguments under the keys that initData reads back. Type 11 means a
     * card and 12 means the account.
     */
    public static BaseQFragment newInstance(int type,String id){
        BaseQFragment f=new ModifyBindPhoneFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("id", id);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.modify_bind_phone_fragment;
    }

    @Override
    public String getNavTitle() {
        return "修改绑定手机";
    }

    @Override
    public void initComponent() {
        mOld= getView().findViewById(R.id.etold);
        mNew= getView().findViewById(R.id.etnew);
        mCode= getView().findViewById(R.id.etcode);
        mBtn= getView().findViewById(R.id.btcommit);
        mDx= getView().findViewById(R.id.duanxin);
        mLl= getView().findViewById(R.id.card_passwd);
        mLogin= getView().findViewById(R.id.login);
        mEtcard= getView().findViewById(R.id.etcard);
    }

    @Override
    public void initData() {
        showNavBar();
        mConfig=AppConfig.getAppConfig(getContext());
        mType= getArguments().getInt("type");
        mId= getArguments().getString("id");
        if(mType==11){
            mLl.setVisibility(View.VISIBLE);
            mLogin.setVisibility(View.GONE);
            mBtn.setText("绑定");
        }else if(mType==12){
            mLl.setVisibility(View.GONE);
            mLogin.setVisibility(View.VISIBLE);
            mBtn.setText("修改密码");
        }
    }

    @Override
    public void setListener() {
        // The SMS link checks only the new number. It then requires a stored passport, opening
        // login if there is none, before bind() asks for a code.
        mDx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!Utils.isMobileNO(mNew.getText().toString().trim())){
                    Utils.showToast("手机号码格式错误");
                }else{
                        if(!Utils.isNotNull(mConfig.getPassort())){
                            startFragment(LoginFragment.newInstance());
                        }else{
                            bind();
                        }
                }
            }
        });

        // Both numbers must pass the mobile format check. For type 12 the SMS code goes to
        // modifyPhone, and for type 11 the card password goes to modifyPhoneCard. Without a stored
        // passport, either path opens login instead.
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!Utils.isMobileNO(mOld.getText().toString().trim())){
                    Utils.showToast("手机号码格式错误");
                }else if(!Utils.isMobileNO(mNew.getText().toString().trim())){
                    Utils.showToast("手机号码格式错误");
                }else {
                    if(mType==12){
                        if(!Utils.isNotNull(mConfig.getPassort())){
                            startFragment(LoginFragment.newInstance());
                        }else{
                            modifyPhone();
                        }
                    }else if(mType==11){
                        if(!Utils.isNotNull(mConfig.getPassort())){
                            startFragment(LoginFragment.newInstance());
                        }else{
                            modifyPhoneCard(mId);
                        }
                    }
                }
            }
        });
    }

    /**
     * Changes the number bound to a card. The card password is sent as an MD5 hash under pwd. The
     * parsed reply is posted as message 1, so the outcome is decided in the Handler.
     */
    public void modifyPhoneCard(String card_id) {
    		startLoading();
    		FinalHttp fh=new FinalHttp();
    		AjaxParams params=new AjaxParams();
    		String token=mConfig.getToken();
    		String token_id=mConfig.getToken_id();
    		params.put("app_key", AppInterface.APP_KEY);
    		params.put("token", token);
    		params.put("token_id", token_id);
    		params.put("card_id", card_id);
    		params.put("new_mobile", mNew.getText().toString().trim());
    		params.put("old_mobile", mOld.getText().toString().trim());
    		params.put("pwd", Md5Utils.md5(mEtcard.getText().toString().trim()));

            params.put("noncestr", CommonUtil.getRandomString());
            // The signature is computed from the parameters gathered so far, so it must be added
            // last. Any field added after this line would not be covered by sign1.
            params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));

    		fh.post(AppInterface.cardChgmobile(), params,new AjaxCallBack<Object>() {
    			@Override
    			public void onSuccess(Object t, Object... values) {
                    super.onSuccess(t, values);
                    // An empty body, or one that is not valid JSON, posts no message, so the user
                    // only sees the loading end.
                    if (t!=null&&!"".equals(t.toString())) {
                        String json=new String(t.toString());
                        JSONObject jobj;
                        try {
                            jobj = new JSONObject(json);
                            Message msg=new Message();
                            msg.obj=jobj;
                            msg.what=1;
                            handler.sendMessage(msg);
                        } catch (Exception e) {
                        }

                    }
                    endLoading();
    			}

    			@Override
    			public void onFailure(Exception e,Object... values) {
    				super.onFailure(e, values);
    				// A transport failure shows the exception text and skips the Handler entirely.
    				Utils.showToast(e.toString());
    				endLoading();
    			}
    		});
    	}



    /**
     * Changes the account's own number with type 2 and the SMS code from the code field. The
     * parsed reply is posted as message 2.
     */
    public void modifyPhone() {
        startLoading();
        FinalHttp fh=new FinalHttp();
        AjaxParams params=new AjaxParams();
        String token=mConfig.getToken();
        String token_id=mConfig.getToken_id();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("type", "2");
        params.put("mobile", mNew.getText().toString().trim());
        params.put("mobile_old", mOld.getText().toString().trim());
        params.put("code", mCode.getText().toString().trim());

        params.put("noncestr", CommonUtil.getRandomString());
        params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));

        fh.post(AppInterface.memberSetMobile(), params,new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t, Object... values) {
                super.onSuccess(t, values);
                if (t!=null&&!"".equals(t.toString())) {
                    String json=new String(t.toString());
                    JSONObject jobj;
                    try {
                        jobj = new JSONObject(json);
                        Message msg=new Message();
                        msg.obj=jobj;
                        msg.what=2;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                    }

                }
                endLoading();
            }

            @Override
            public void onFailure(Exception e,Object... values) {
                super.onFailure(e, values);
                Utils.showToast(e.toString());
                endLoading();
            }
        });
    }

    /**
     * 获取验证码
     */
    public void bind()
    {
    		// The base map from AppInterface.getParams() is extended with token fields, the new
    		// number and the change-phone service id.
    		startLoading();
    		String token=mConfig.getToken();
    		String token_id=mConfig.getToken_id();
    		String num= mNew.getText().toString().trim();
    		Map<String,String> params= AppInterface.getParams();

    		//网络请求
    		params.put("token_id", token_id);
    		params.put("token", token);
    		params.put("mobile",num);
    		params.put("service_id",AppInterface.CHANGE_PHONE_CODE);

     		mQueryRequest= SethVolleyUtils.post(AppInterface.memberCode(), params , new TypeToken<BaseResponse<MessageToken>>() { }.getType(), new Response.Listener<BaseResponse<MessageToken>>() {
    			@Override
    			public void onResponse(BaseResponse<MessageToken> response) {
    				// On success the data's life string is posted as GET_SMS and becomes the
    				// countdown length.
    				if(response.isSuccessed()){
    					Message msg=handler.obtainMessage();
    					msg.obj=response.getData().getLife();
    					msg.what=GET_SMS;
    					msg.sendToTarget();
    				}else {
    					// These three ret_code values are treated as a stale token: token(1)
    					// refreshes it and calls bind() again. Any other failure shows the server
    					// message.
    					if(response.getRet_code().equals("40013")||response.getRet_code().equals("40010")||response.getRet_code().equals("40011")){
    						token(1);
    					}else {
    						Utils.showToast(response.getRet_message());
    					}
    				}
    				endLoading();
    			}
    		}, errorListener);

    	}


    /**
     * Runs on the main thread, so every view update for the countdown and the request results
     * happens here, never on the worker thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case TIME:
                    // Example: a tick that finds Count_Num at 1 shows 1s. The next tick finds 0
                    // and re-enables the link with its original label.
                    if (Count_Num <= 0)
                    {
                        mDx.setEnabled(true);
                        mDx.setText("免费获取");
                    }
                    else
                    {
                        mDx.setText(Count_Num+"s");
                    }
                    break;

                case GET_SMS:
                    // The life value is parsed as an integer, so "60" yields a 60 second
                    // countdown. The link is disabled and its text set at once, before the first
                    // tick arrives one second later.
                    String tt= (String) msg.obj;
                    Count_Num = Integer.valueOf(tt);
                    mDx.setEnabled(false);
                    mDx.setText(Count_Num+"s");
                    // Each successful code request starts a new thread. The link stays disabled
                    // until the count reaches zero, which keeps a second request from being made
                    // through it.
                    mTimeThread = new Thread(new timeRunable());
                    mTimeThread.start();
                    break;
                case 1:
                    JSONObject jobj = (JSONObject) msg.obj;
                    try {
                        // ret_code "0" means success. The new number is returned in the phone
                        // extra with result code 20010.
                        if(jobj.getString("ret_code").equals("0")){
                            Intent itIntent=new Intent();
                            itIntent.putExtra("phone", mNew.getText().toString().trim());
                            finishFragment(20010, itIntent);
                        }else {
                            // These three ret_code values are treated as a stale token, which is
                            // refreshed before modifyPhoneCard is retried with the same card id.
                            if(jobj.getString("ret_code").equals("40013")||jobj.getString("ret_code").equals("40010")||jobj.getString("ret_code").equals("40011")){
                                token(2);
                            }else {
                                Utils.showToast(jobj.getString("ret_message"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                case 2:
                    JSONObject jobj1 = (JSONObject) msg.obj;
                    try {
                        if(jobj1.getString("ret_code").equals("0")){
                            // Only the account path also caches the new number in ACache under
                            // mobile.
                            ACache.get(getContext()).put("mobile", mNew.getText().toString().trim());
                            Intent itIntent1=new Intent();
                            itIntent1.putExtra("phone", mNew.getText().toString().trim());
                            finishFragment(20010, itIntent1);
                        }else {
                            // These three ret_code values are treated as a stale token, which is
                            // refreshed before modifyPhone is retried.
                            if(jobj1.getString("ret_code").equals("40013")||jobj1.getString("ret_code").equals("40010")||jobj1.getString("ret_code").equals("40011")){
                                token(3);
                            }else {
                                Utils.showToast(jobj1.getString("ret_message"));

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

            }
        }

    };

    /**
     * Requests a fresh token from pubInit and saves token and token_id into mConfig. It then
     * reruns the request named by type: 1 is bind, 2 is modifyPhoneCard and 3 is modifyPhone. The
     * retry reads the current field contents again.
     */
    public void token(final int type) {
        String timestamp=CommonUtil.getStamp();
        String sign=CommonUtil.getSign();
        String deviceVersion = DeviceUtils.getVersionName(getContext());
        String deviceIMEI = DeviceUtils.getDeviceID(getContext());
        String passort=mConfig.getPassort();
        Map<String, String> map = new HashMap<>();
        map.put("app_key", AppInterface.APP_KEY);
        map.put("stamp", timestamp);
        map.put("sign", sign);
        map.put("client_ver", deviceVersion);
        map.put("device_imei", deviceIMEI);
        map.put("device_os",AppInterface.DEVICE_OS);
        // Uses the stored member passport when present, otherwise the default passport from
        // AppInterface.
        if(Utils.isNotNull(passort)){
            map.put("member_passport",passort);
        }else {
            map.put("member_passport",AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), map, new TypeToken<BaseResponse<RToken>>(){}.getType(), new Response.Listener<BaseResponse<RToken>>() {

            @Override
            public void onResponse(BaseResponse<RToken> response) {
                // An unsuccessful reply, or a network error below, ends the flow without retrying
                // or telling the user.
                if(response.isSuccessed()){
                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());

                    if(type==1){
                        bind();
                    }else if(type==2){
                        modifyPhoneCard(mId);
                    }else if(type==3){
                        modifyPhone();
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Each loop sleeps one second and then decrements. For a count of 3 it posts three ticks,
     * which show 2s, then 1s, then restore the link.
     */
    private class timeRunable implements Runnable {
        @Override
        public void run() {
            while (Count_Num > 0) {
                try
                {
                    Thread.sleep(TIME);
                    Count_Num--;
                    Message msg = handler.obtainMessage();
                    // 通知主线程刷新倒计时
                    msg.what = TIME;
                    msg.sendToTarget();
                }
                catch (InterruptedException e)
                {
                    // An interrupt ends the countdown.
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Interrupting ends the worker loop, and removing pending GET_SMS and TIME messages stops
        // the Handler from touching views after they are destroyed.
        if (mTimeThread != null) {
            mTimeThread.interrupt();
        }
        handler.removeMessages(GET_SMS);
        handler.removeMessages(TIME);
        super.onDestroyView();
    }
}
