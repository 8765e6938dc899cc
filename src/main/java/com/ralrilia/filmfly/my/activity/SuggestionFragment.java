/*
 * Collects feedback text and posts it to the feedback endpoint, with a live counter that tells the
 * user how many characters remain. The send button checks that the trimmed text is 5 to MAX_INT
 * characters long, then calls postSuggestion. postSuggestion signs the parameters and posts them;
 * the response is parsed and passed as a Message to handler on the fragment's thread. handler
 * shows the result and closes the fragment on ret_code "0". On codes 40013, 40010 or 40011 it
 * calls token(), which fetches a new token into mConfig and then calls postSuggestion again.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionFragment extends BaseQFragment {
    private LinearLayout mBtnBack;
    private TextView mSend;
    private EditText mSuggestionEditText;
    private EditText mPhoneEditText;
    private TextView mTextView;
    private AppConfig mConfig;

    /**
     * Message codes sent from the network callbacks to handler. MAX_INT is the upper length bound
     * shared by the send check and the counter.
     */
    private final int SUGGESTION_SUCCESS = 0x00;
    private final int SUGGESTION_FAIL = 0x01;
    private final int MAX_INT = 500;


    /**
     * Takes an empty Bundle, so nothing in this fragment reads its arguments.
     */
    public static BaseQFragment newInstance() {
        BaseQFragment fragment = new SuggestionFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void initComponent() {
        // Views are looked up here and used by initData and setListener, so this must run before
        // both.
        mSuggestionEditText = (EditText) getView().findViewById(R.id.et_info);
        mPhoneEditText = (EditText) getView().findViewById(R.id.et_info1);
        mTextView = (TextView) getView().findViewById(R.id.tv_zi);
        mBtnBack = (LinearLayout) getView().findViewById(R.id.btn_back);
        mSend = (TextView) getView().findViewById(R.id.send);
    }

    @Override
    public void initData() {
        // mConfig holds token and token_id: postSuggestion reads them and token() overwrites them.
        mConfig = AppConfig.getAppConfig(getContext());

        mSuggestionEditText.addTextChangedListener(textWatcher);
        // Places the cursor after the trimmed length of any existing text; for an empty field that
        // is position 0.
        mSuggestionEditText.setSelection(mSuggestionEditText.getText().toString().trim().length());
    }

    @Override
    public void setListener() {
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before either closing or showing the confirm dialog.
                Utils.hideKeyboard(v);
                //监测当前的输入框是否有内容，如果没有就直接关闭，如果有就提示结束编辑
                if (Utils.isNotNull(mSuggestionEditText.getText().toString())) {
                    new AlertDialog(getContext()).builder()
                            .setMsg("要退出当前编辑吗？")
                            .setPositiveButton("确认", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finishFragment();
                                }
                            }).setNegativeButton("取消", new View.OnClickListener() {
                        // Cancel has an empty handler, so the fragment stays open.
                        @Override
                        public void onClick(View v) {

                        }
                    }).show();
                } else {
                    finishFragment();
                }
            }
        });

        mSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the soft keyboard via the edit field's window token before validation
                // toasts may appear.
                InputMethodManager m = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                m.hideSoftInputFromWindow(mSuggestionEditText.getWindowToken(), 0);
                String et = mSuggestionEditText.getText().toString().trim();
                String phone = mPhoneEditText.getText().toString().trim();

                // Both checks use the trimmed text. For example, "  abcd " is 7 raw characters but
                // 4 after trimming, so it is rejected here even though the counter shows 493 left.
                if (Utils.isNull(et)) {
                    Utils.showToast("输入框不能为空");
                    return;
                }
                if (et.length() < 5 || et.length() > MAX_INT) {
                    Utils.showToast("意见框字数不在规定的范围内");
                    return;
                }

                // postSuggestion reads and trims the field itself, so the checked value is not
                // passed in.
                postSuggestion();
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The watcher detaches itself while it updates and reattaches at the end, so nothing
            // done in between can re-enter afterTextChanged.
            mSuggestionEditText.removeTextChangedListener(textWatcher);
            // setSelection with a single index collapses any selected range to its start.
            mSuggestionEditText.setSelection(mSuggestionEditText
                    .getSelectionStart());
            // Counts raw, untrimmed length. 0 hides the label, 3 shows "2 more needed", 480 shows
            // "20 left", and 501 shows "too long".
            if (mSuggestionEditText.length() == 0) {
                mTextView.setVisibility(View.GONE);
            } else if (mSuggestionEditText.length() < 5) {
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText("至少还要输入"
                        + (5 - mSuggestionEditText.length()) + "个字");
            } else if (mSuggestionEditText.length() <= MAX_INT) {
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText("还能输入"
                        + (MAX_INT - mSuggestionEditText.length())
                        + "个字");

            } else {
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText("输入过长");

            }

            mSuggestionEditText.addTextChangedListener(textWatcher);
        }
    };

    /**
     * Created during fragment construction, so messages are handled on that thread's Looper.
     * Toasts and finishFragment run there, not on the HTTP callback thread.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SUGGESTION_SUCCESS:
                    // For SUGGESTION_SUCCESS, obj is always the parsed JSONObject set in
                    // onSuccess.
                    JSONObject result = (JSONObject) msg.obj;
                    try {
                        if (result.getString("ret_code").equals("0"))// 意见反馈成功
                        {

                            Utils.showToast("成功反馈意见");
                            finishFragment();
                        } else if (result.getString("ret_code").equals("40013") || result.getString("ret_code").equals("40010") || result.getString("ret_code").equals("40011")) {
                            token();
                        } else {
                            Utils.showToast(result.getString("ret_message"));
                        }
                    } catch (JSONException e) {
                        // A missing ret_code or ret_message is only logged, and no toast is shown.
                        e.printStackTrace();
                    }

                    break;
                case SUGGESTION_FAIL:
                    Utils.showToast("反馈意见失败");
                    break;
            }
            // Returning false also passes the message to the Handler's own handleMessage.
            return false;
        }
    });

    /**
     * Builds the request from mConfig's current token and token_id plus a new random noncestr on
     * each call. It is called both by the send button and after a token refresh.
     */
    public void postSuggestion() {
        startLoading();
        FinalHttp fh = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();

        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("content", mSuggestionEditText.getText().toString().trim());
        params.put("noncestr", CommonUtil.getRandomString());
        // The signature is computed over the parameters added so far, and sign1 is appended
        // afterwards, so it is not part of its own input.
        String sign1 = CommonUtil.getSignValue(params.getUrlParams());
        params.put("sign1", sign1);
        // Both callbacks only post messages to handler and end loading; handler does the UI work.
        fh.post(AppInterface.pubFeed(), params, new AjaxCallBack<Object>() {

            @Override
            public void onSuccess(Object t, Object... objs) {
                super.onSuccess(t, objs);
                // An empty body sends no message, so no toast appears; a non-JSON body shows the
                // failure toast. Loading is still ended.
                if (t != null && !"".equals(t.toString())) {
                    String http = new String(t.toString());
                    try {
                        JSONObject result = new JSONObject(http);
                        Message msg = new Message();
                        msg.obj = result;
                        msg.what = SUGGESTION_SUCCESS;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        handler.sendEmptyMessage(SUGGESTION_FAIL);
                    }
                }
                // Runs whatever the body held, so loading ends before handler processes the
                // message.
                endLoading();
            }

            @Override
            public void onFailure(Exception t, Object... objs) {
                super.onFailure(t, objs);
                // Any transport failure produces the same generic toast.
                handler.sendEmptyMessage(SUGGESTION_FAIL);
                endLoading();
            }
        });
    }

    /**
     * Requests a new token from the init endpoint using a timestamp, a sign, the app version, the
     * device id and the member passport. A successful reply is stored in mConfig before
     * postSuggestion is called again.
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
        // Without a stored passport, the fixed AppInterface.MEMBER_PASSPORT is sent instead.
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
                            // Must be saved before postSuggestion runs, because that method reads
                            // the token from mConfig.
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());

                            postSuggestion();

                        }
                    }
                }, new Response.ErrorListener() {

                    // Errors are ignored, and a non-success reply is also dropped without any
                    // message.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }

                });
    }

    @Override
    public int getContentViewResource() {
        // Layout must contain et_info, et_info1, tv_zi, btn_back and send, which initComponent
        // looks up.
        return R.layout.suggestion;
    }

    @Override
    public String getNavTitle() {
        return "意见反馈";
    }
}
