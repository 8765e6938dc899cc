/*
 * Bottom sheet where the user requests an SMS verification code, types it and confirms, passing
 * the trimmed text to the listener. Tapping the send label posts a request through vofitymobile;
 * replies reach the UI as Handler messages. A background thread then counts Count_Num down once
 * per second while the label stays disabled. Token failure codes trigger token, which refreshes
 * the stored token and, for type 1, repeats the request. The countdown thread is interrupted when
 * the dialog leaves the window and restarted on reattach if it had not finished.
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

public class OrderPayDialog extends Dialog{
	private Display display;
	private OnClickListener onClickListener;
	private ClearEditText mClearEditText;
	private String mMessage;
	private SethButton mBtn;
	private LinearLayout mAreaLayout;
	private TextView mDX;
	private TextView mName;
	private Thread thread;
	private AppConfig mConfig;
	/**
	 * Seconds left before the send label is enabled again, default 180; written by the handler and
	 * decremented by the countdown thread, both under the dialog's lock.
	 */
	private volatile int Count_Num = 60 * 3;
    /**
     * DX_FAIL, TIME and GET_SMS serve as Message.what codes; TIME is a code here, not the sleep
     * length.
     */
    private final int DX_FAIL = 1;
    private static final int DELAY_TIME = 60;
    private static final int TIME = 1000;
    private static final int GET_SMS = 1002;

	private BaseFragment mFragment;
	
	public OrderPayDialog(BaseFragment cx) {
		super(cx.getActivity(), R.style.DialogStyle);
		mFragment = cx;
		display = ((WindowManager) mFragment.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mConfig = AppConfig.getAppConfig(this.getContext());
		init();
	}
	
	
	public void init(){
		View view = View.inflate(getContext(), R.layout.order_pay_dialog, null);
		view.setMinimumWidth(display.getWidth());
		setContentView(view);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		wl.y = 0;
		window.setAttributes(wl);
		initView(view);
		initDatas();
		initListener();
	}
	
	public void initView(View view){
		mAreaLayout = (LinearLayout) view.findViewById(R.id.area_layout);
		mClearEditText = (ClearEditText) view.findViewById(R.id.etcode);
		mDX = (TextView) view.findViewById(R.id.duanxin);
		mName = (TextView)view.findViewById(R.id.name);
		mBtn = (SethButton) view.findViewById(R.id.bt_sure);
	}
	
	public void initDatas(){
	}
	
	
	public void initListener() {
		mBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty or whitespace-only input leaves the dialog open and calls nothing.
				mMessage = mClearEditText.getText().toString().trim();
				if(Utils.isNotNull(mMessage)){
					onClickListener.OnText(mMessage);
					dismiss();
				}
			}
		});
		
		mAreaLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		mDX.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				vofitymobile();
			}
		});
	}
	
	/**
	 * 通过返回值处理UI更新
	 */
	Handler handler = new Handler(new Handler.Callback() {
 		@Override
 		public boolean handleMessage(Message msg) {
 			// Runs on the looper of the thread that built the dialog, so views are changed only
 			// here; returning false lets the Handler's own handleMessage run afterwards.
 			switch (msg.what) {
 			case TIME:
 				// Each tick from the countdown thread refreshes the label, e.g. "42s"; reaching
 				// zero re-enables it.
 				if (Count_Num <= 0) {
	                 mDX.setEnabled(true);
	                 mDX.setText("发送验证码");
 				}else{
                     mDX.setText(Count_Num + "s");
                 }
 				break;
 			case DX_FAIL:// 短信发送失败
 				Utils.showToast((String)msg.obj);
 				break;
 			case GET_SMS:// 拉取验证信息
 				Token mToken = (Token)msg.obj;
 				mName.setText(mToken.getMsg());
 				mDX.setEnabled(false);
 				// Without a life value, a running countdown continues from Count_Num, and a finished one restarts at the default.
 				synchronized (OrderPayDialog.this) {
 					Count_Num = Utils.isNull(mToken.getLife()) ? (Count_Num > 0 ? Count_Num : 60 * 3) : Integer.valueOf(mToken.getLife());
 				}
 				mDX.setText(Count_Num + "s");
            	// A thread still running from an earlier request keeps ticking with the new count
            	// instead of a second thread being started.
            	if (null == thread || !thread.isAlive()) {
                    thread = new Thread(new timeRunable());
                    thread.start();
                }
				break;
 			}
 			return false;
 		}
 	});
	
	private void sendMessage(){
    	mDX.setEnabled(true);
        mDX.setText("发送验证码");
        mClearEditText.setText("");
        mMessage = "";
    }

    private class timeRunable implements Runnable {

        @Override
        public void run() {
            // Sleeps before decrementing, so 180 gives 180 ticks about a second apart, the last
            // one posting 0, which re-enables the label.
            while (Count_Num > 0) {
                try {
                    Thread.sleep(1000);
                    synchronized (OrderPayDialog.this) {
                        Count_Num--;
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = TIME;
                    msg.sendToTarget();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Interruption from onDetachedFromWindow ends the loop with Count_Num left
                    // where it was, so onAttachedToWindow can resume it.
                    return;
                }
            }
        }
    }
	
	/**
	 * 请求短信验证码
	 */
	private void vofitymobile(){
		String mToken = mConfig.getToken();
		String mToken_id = mConfig.getToken_id();
		// Sends the stored token pair with the base parameters; replies are forwarded to the
		// handler rather than touching views here.
		Map<String , String> params = AppInterface.getParams();
		params.put("token_id", mToken_id);
		params.put("token", mToken);
		SethVolleyUtils.post(AppInterface.orderVerif(), params, new TypeToken<BaseResponse<Token>>(){}.getType(), new Response.Listener<BaseResponse<Token>>() {
			@Override
			public void onResponse(BaseResponse<Token> response) {
				if (response.isSuccessed()) {
					Message msg = handler.obtainMessage();
					msg.obj = response.getData();
					msg.what = GET_SMS;
					msg.sendToTarget();
				} else if(response.getRet_code().equals("40013") || response.getRet_code().equals("40010") ||response.getRet_code().equals("40011")){
					token(1);
				}else{
					Message msg = new Message();
    				msg.what = DX_FAIL;
    				msg.obj = response.getRet_message();
    				handler.sendMessage(msg);
				}
			}
		}, new Response.ErrorListener() {
			// Network errors are reported to the user; the button state is unchanged.
			@Override
			public void onErrorResponse(VolleyError error) {
				Message msg = handler.obtainMessage(DX_FAIL, "网络错误，请稍后重试");
				msg.sendToTarget();
			}
		});
	}
	
	public void token(final int type){
		// Builds the initialization parameters from the timestamp, signature, app version and
		// device id; a missing stored passport falls back to AppInterface.MEMBER_PASSPORT.
		String stamp = CommonUtil.getStamp();
        String signString = CommonUtil.getSign();
        String version = DeviceUtils.getVersionName(this.getContext());
        String deviceId = DeviceUtils.getDeviceID(this.getContext());
        String passort = mConfig.getPassort();
		Map<String , String> params = new HashMap<String, String>();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("stamp", stamp);
		params.put("sign",signString);
		params.put("client_ver",version);
		params.put("device_imei", deviceId);
		params.put("device_os", AppInterface.DEVICE_OS);
		if(Utils.isNotNull(passort)){
			params.put("member_passport", passort);
		}else{
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}
		SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>(){}.getType(), new Response.Listener<BaseResponse<RToken>>() {
			@Override
			public void onResponse(BaseResponse<RToken> response) {
				// A successful refresh re-sends the code request only for type 1, and failures are
				// reported to the user only for type 1; other types stay silent.
				if (response.isSuccessed()) {
					mConfig.setToken(response.getData().getToken().getToken());
					mConfig.setToken_id(response.getData().getToken().getToken_id());
					if(type == 1){
						vofitymobile();
					}
				} else if (type == 1) {
					Message msg = handler.obtainMessage(DX_FAIL, response.getRet_message());
					msg.sendToTarget();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (type == 1) {
					Message msg = handler.obtainMessage(DX_FAIL, "网络错误，请稍后重试");
					msg.sendToTarget();
				}
			}
		});
	}
	
	@Override  
    public boolean onTouchEvent(MotionEvent evnent) {  
        if (isOutOfBounds(getContext(), evnent)) {  
            dismiss();  
        }  
        return super.onTouchEvent(evnent);  
    }  
	
	/**
	 * Coordinates are relative to the window, so a touch counts as outside when it lies more than
	 * the scaled window touch slop beyond any edge of the decor view, e.g. x of -20 with a slop of
	 * 16.
	 */
	private boolean isOutOfBounds(Context context, MotionEvent event) {  
        final int x = (int) event.getX();  
        final int y = (int) event.getY();  
        final int slop = ViewConfiguration.get(context)  
                .getScaledWindowTouchSlop();  
        final View decorView = getWindow().getDecorView();  
        return (x < -slop) || (y < -slop)  
                || (x > (decorView.getWidth() + slop))  
                || (y > (decorView.getHeight() + slop));  
    }
	
	@Override
	public void onBackPressed() {
		dismiss();
		super.onBackPressed();
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the countdown so the thread does not keep posting to a detached dialog; nulling it
		// lets onAttachedToWindow start a fresh one.
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resumes only an unfinished countdown, which is when the label is still disabled and
		// seconds remain.
		if (thread == null && Count_Num > 0 && !mDX.isEnabled()) {
			thread = new Thread(new timeRunable());
			thread.start();
		}
	}
	
	
	public interface OnClickListener {
		public void OnText(String content);
	}
	

	/**
	 * 对外公开的设置弹出框监听的接口
	 * 
	 * @param onClickListener
	 */
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
}
