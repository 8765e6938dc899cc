/*
 * Shows a full-width dialog pinned to the bottom of the screen, where the user requests an SMS
 * verification code and enters it to confirm. Tapping the send label calls vofitymobile, which
 * posts the stored token pair. On success the handler shows the server message and starts a
 * 180-second countdown, driven by a worker thread that posts one tick per second. On a token
 * error, token(1) refreshes the pair in AppConfig and retries. Confirming passes the trimmed code
 * to the registered OnClickListener and dismisses the dialog. Detaching the window stops the
 * countdown and reattaching it resumes the countdown.
 */
package com.ralrilia.filmfly.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.entity.Token;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.ClearEditText;
import com.ralrilia.filmfly.base.widget.SethButton;

import java.util.HashMap;
import java.util.Map;

public class TuanOfOrderPayDialog extends Dialog {
    private AppConfig mConfig;
    private Display display;
    private BaseFragment mFragment;
    private Thread thread;
    private static final int DELAY_TIME = 60;
    /**
     * Message code for a successful SMS request; its obj is the Token the server returned.
     */
    private static final int GET_SMS = 1002;

    /**
     * Serves both as the message code for a countdown tick and as the sleep length in
     * milliseconds, so one tick equals one second.
     */
    private static final int TIME = 1000;
    /**
     * Message code for a failed request; its obj is the String shown as a toast.
     */
    private final int DX_FAIL = 1;
    /**
     * Counts down from 180 and is reset to 180 when a new countdown starts. The worker thread
     * writes it and the handler reads it.
     */
    private volatile int Count_Num = 180;
    /**
     * Created without an explicit Looper, so it is bound to the thread that constructs the dialog.
     * Volley callbacks and the countdown worker both post here, so every view change happens on
     * that thread.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TIME:
                    // At 0 the worker loop has already ended, so this tick restores the send
                    // button until the next code is requested.
                    if (Count_Num <= 0) {
                        mDX.setEnabled(true);
                        mDX.setText("发送验证码");
                    } else {
                        mDX.setText(Count_Num + "s");
                    }
                    break;
                case GET_SMS:
                    Token data = (Token) msg.obj;
                    mName.setText(data.getMsg());
                    mDX.setEnabled(false);
                    // Only a finished countdown is reset. If ticks remain, for example 42, the
                    // label shows "42s" and the running count carries on.
                    if (Count_Num <= 0) {
                        Count_Num = 180;
                    }
                    mDX.setText(Count_Num + "s");

                    // Only one countdown thread runs at a time. A new one starts once the
                    // previous countdown has finished.
                    if (thread == null || !thread.isAlive()) {
                        thread = new Thread(new timeRunable());
                        thread.start();
                    }
                    break;
                case DX_FAIL:
                    Utils.showToast((String) msg.obj);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    public TuanOfOrderPayDialog(BaseFragment fragment) {
        // The fragment's activity supplies both the dialog context and the WindowManager whose
        // default display init measures. The fragment must be attached, since getActivity returns
        // null otherwise.
        super(fragment.getActivity(), R.style.DialogStyle);
        this.mFragment = fragment;
        WindowManager windowManager = (WindowManager) mFragment.getActivity()
                .getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        // AppConfig holds the token pair and the passport that the request methods read and that
        // token() rewrites.
        mConfig = AppConfig.getAppConfig(getContext());
        // init runs inside the constructor, so every view field is set before a caller can show
        // the dialog.
        init();
    }

    private LinearLayout mAreaLayout;
    private ClearEditText mClearEditText;
    private TextView mName;
    private TextView mDX;
    private SethButton mBtn;

    public void init() {
        View view = View.inflate(getContext(), R.layout.order_pay_dialog, null);
        // Setting the minimum width to the display width makes the content span the whole screen.
        view.setMinimumWidth(display.getWidth());
        setContentView(view);
        Window window = getWindow();
        // Gravity BOTTOM with zero x and y offsets pins the window to the bottom edge with no
        // shift.
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = 0;
        window.setAttributes(lp);
        // initView must run before initListener, because initListener attaches listeners to the
        // fields that initView assigns.
        initView(view);
        initDatas();
        initListener();
    }

    public void initView(View view) {
        mAreaLayout = (LinearLayout) view.findViewById(R.id.area_layout);
        mClearEditText = (ClearEditText) view.findViewById(R.id.etcode);
        mDX = (TextView) view.findViewById(R.id.duanxin);
        mName = (TextView) view.findViewById(R.id.name);
        mBtn = (SethButton) view.findViewById(R.id.bt_sure);
    }

    public void initListener() {
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is kept in mMessage. Blank input leaves the dialog open and
                // calls no listener.
                mMessage = mClearEditText.getText().toString().trim();
                if (Utils.isNotNull(mMessage)) {
                    // setOnClickListener must have been called before the user confirms, because
                    // onClickListener is called here without a null check.
                    onClickListener.OnText(mMessage);
                    dismiss();
                }
            }
        });

        // A tap on the area layout closes the dialog without reporting any text.
        mAreaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mDX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the SMS request. The label is disabled only once a successful response
                // reaches the handler.
                vofitymobile();
            }
        });
    }

    private void sendMessage() {
        mDX.setEnabled(true);
        mDX.setText("发送验证码");
        mClearEditText.setText("");
        mMessage = "";
    }

    /**
     * Sends the stored token pair to request an SMS code. Codes 40013, 40010 and 40011 trigger a
     * token refresh and a retry. Volley errors are reported to the user.
     */
    private void vofitymobile() {
        // The token pair is read at call time, so a retry after token(1) picks up the pair the
        // refresh just stored.
        final String token = mConfig.getToken();
        final String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        SethVolleyUtils.post(AppInterface.tuanVerif(),
                params, new TypeToken<BaseResponse<Token>>() {
                }.getType(),
                new Response.Listener<BaseResponse<Token>>() {
                    @Override
                    public void onResponse(BaseResponse<Token> response) {
                        if (response.isSuccessed()) {
                            // obtainMessage takes a pooled Message bound to this handler, and
                            // sendToTarget queues it on the handler's thread.
                            Message message = handler.obtainMessage();
                            message.obj = response.getData();
                            message.what = GET_SMS;
                            message.sendToTarget();
                        } else if (response.getRet_code().equals("40013")
                                || response.getRet_code().equals("40010")
                                || response.getRet_code().equals("40011")) {
                            token(1);
                        } else {
                            Message msg = new Message();
                            msg.what = DX_FAIL;
                            msg.obj = response.getRet_message();
                            handler.sendMessage(msg);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every transport failure produces the same fixed toast text.
                        Message msg = handler.obtainMessage(DX_FAIL, "网络错误，请稍后重试");
                        msg.sendToTarget();
                    }
                }
        );
    }

    /**
     * Requests a fresh token pair from the init endpoint, sending app key, timestamp, signature,
     * version, device ID and OS. Only i == 1 retries vofitymobile on success and reports failures.
     * Any other value refreshes silently: token(0), for example, stores the new pair and shows
     * nothing on error.
     */
    public void token(final int i) {
        String app_key = AppInterface.APP_KEY;
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String client_ver = DeviceUtils.getVersionName(getContext());
        String device_imei = DeviceUtils.getDeviceID(getContext());
        String device_os = AppInterface.DEVICE_OS;
        String member_passport = mConfig.getPassort();

        Map<String, String> params = new HashMap<String, String>();
        params.put("app_key", app_key);
        params.put("stamp", stamp);
        params.put("sign", sign);
        params.put("client_ver", client_ver);
        params.put("device_imei", device_imei);
        params.put("device_os", device_os);
        // Falls back to the shared AppInterface.MEMBER_PASSPORT when no passport is stored for the
        // user.
        if (Utils.isNotNull(member_passport)) {
            params.put("member_passport", member_passport);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(),
                params, new TypeToken<BaseResponse<RToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        if (response.isSuccessed()) {
                            // Both values come from the Token nested in RToken. They are saved
                            // before the retry so that vofitymobile reads them.
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            if (i == 1) {
                                vofitymobile();
                            }
                        } else if (i == 1) {
                            Message msg = handler.obtainMessage(DX_FAIL, response.getRet_message());
                            msg.sendToTarget();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (i == 1) {
                            Message msg = handler.obtainMessage(DX_FAIL, "网络错误，请稍后重试");
                            msg.sendToTarget();
                        }
                    }
                }
        );
    }

    /**
     * Last trimmed code the user entered; it is set when the user confirms.
     */
    private String mMessage;

    public void initDatas() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dismisses when a touch lands outside the window plus the slop margin; the event is still
        // passed to the superclass.
        if (isOutOfBounds(getContext(), event)) {
            dismiss();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Coordinates are relative to the decor view, with a scaled slop margin around it. With a slop
     * of 24 px and a decor view 1080 px wide, x = 1100 stays inside (1100 ≤ 1104), while x = 1110
     * or x = -30 counts as outside.
     */
    private boolean isOutOfBounds(Context context, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = getWindow().getDecorView();
        return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }

    private OnClickListener onClickListener;

    @Override
    public void onBackPressed() {
        dismiss();
        super.onBackPressed();
    }

    @Override
    public void onDetachedFromWindow() {
        // Interrupting wakes the worker from its sleep, so timeRunable returns and Count_Num keeps
        // the remaining seconds. Clearing thread lets onAttachedToWindow start a fresh worker.
        super.onDetachedFromWindow();
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes only a countdown that was cut off: no worker exists, seconds remain and the
        // label is still disabled. On the first show the label is enabled, so nothing starts.
        if (thread == null && Count_Num > 0 && !mDX.isEnabled()) {
            thread = new Thread(new timeRunable());
            thread.start();
        }
    }

    /**
     * Receives the trimmed, non-blank code when the user confirms.
     */
    public interface OnClickListener {
        public void OnText(String text);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Posts a TIME message after each one-second sleep until Count_Num reaches 0, which is 180
     * ticks from the start. An interrupt is logged and ends the loop.
     */
    private class timeRunable implements Runnable {
        @Override
        public void run() {
            // The decrement comes after each sleep. So the first tick shows 179 one second after
            // the handler showed 180, and the tick that reaches 0 lets the handler re-enable the
            // label.
            while (Count_Num > 0) {
                try {
                    Thread.sleep(TIME);
                    synchronized (TuanOfOrderPayDialog.this) {
                        Count_Num--;
                    }
                    Message message = handler.obtainMessage();
                    message.what = TIME;
                    message.sendToTarget();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }
}
