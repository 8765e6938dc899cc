/*
 * Adds a card by number and password, either typed in or filled from a scan by
 * MipcaActivityCapture, and binds it to the stored mobile. The add button checks both fields and
 * calls bindCard, which posts signed parameters to the card-apply endpoint; cardValidate posts a
 * similar request to the card-validate endpoint. Both callbacks hand the parsed JSON to mHandler
 * under different message codes. Any of three error codes calls token(type), which stores a fresh
 * token pair in AppConfig and re-runs the call picked by type.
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
import com.ralrilia.filmfly.film.activity.MovieCardFragment;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMovieCardFragment extends BaseQFragment {

	private ClearEditText mMovieCard;
	private ClearEditText mPasswd;
	private LinearLayout mBackText;
	private ImageView mZxingText;
	private TextView mTt;
	private SethButton mBtn;

	private AppConfig mConfig;
	private String mCardMobile;

	private int mType;
	private final int ADD_CARD_SUCCESS = 0;
	private final int ADD_CARD_FAIL = 1;
	private final int CARD_BIND_SUCCESS = 2;
	private final int CARD_BIND_FAIL = 3;

	/**
	 * card_no and card_passwd hold the last card number and processed password sent; token(2)
	 * retries bindCard with card_no.
	 */
	String card_passwd = "";
	String card_no = "";
	/**
	 * ADD_CARD_SUCCESS carries cardValidate's JSON and CARD_BIND_SUCCESS carries bindCard's JSON.
	 * ADD_CARD_FAIL only ends loading, and code 100 shows the String in msg.obj in a dialog.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case ADD_CARD_SUCCESS:
				JSONObject json = (JSONObject) msg.obj;
				try {
					if (json.getString("ret_code").equals("0")) {
					}else if(json.getString("ret_code").equals("40013") || json.getString("ret_code").equals("40010") || json.getString("ret_code").equals("40011")){
						// Type 1 makes token() re-run cardValidate once the new token is stored.
						token(1);
					} else{
						// Other codes show the server's ret_message in an AlertDialog, whereas the
						// bind branch below uses a toast.
						String card_code = json.getString("ret_message");
						new AlertDialog(getContext()).builder().setMsg(card_code).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				endLoading();
				break;
			case ADD_CARD_FAIL:
				endLoading();
				break;
			case CARD_BIND_SUCCESS:
				JSONObject json1 = (JSONObject) msg.obj;
				try {
					if (json1.getString("ret_code").equals("0")) {
						Bundle data = new Bundle();
						data.putString("add_card_num", "1");
						data.putBoolean("add_card_success", true);
						EventMsg e = new EventMsg(1, data);
						EventBus.getDefault().post(e);
						// mType from newInstance picks the screen to close back to: 1 for
						// MovieCardFragment, 0 for MyCardFragment; other values stay on this
						// screen.
						if(mType == 1){
							finish(AddMovieCardFragment.class,MovieCardFragment.class);
						}else if(mType == 0){
							finish(AddMovieCardFragment.class,MyCardFragment.class);
						}
					}else if(json1.getString("ret_code").equals("40013") || json1.getString("ret_code").equals("40010") || json1.getString("ret_code").equals("40011")){
						// Type 2 makes token() re-run bindCard with the stored card_no.
						token(2);
					} else{
						Utils.showToast(json1.getString("ret_message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				endLoading();
				break;

			case CARD_BIND_FAIL:
				break;
			case 100:
				String code = (String) msg.obj;
				new AlertDialog(getContext()).builder().setMsg(code).show();
				break;
			default:
				break;
			}
			return false;
		}
	});

	public static BaseFragment newInstance(int i) {
		BaseFragment fragment = new AddMovieCardFragment();
		Bundle data = new Bundle();
		data.putInt("type", i);
		fragment.setArguments(data);
		return fragment;
	}

	@Override
	public void initComponent() {
		mMovieCard = (ClearEditText) getView().findViewById(R.id.et_card);
		mPasswd = (ClearEditText) getView().findViewById(R.id.et_password);
		mBtn = (SethButton) getView().findViewById(R.id.add_card_btn);
		mBackText = (LinearLayout) getView().findViewById(R.id.btn_back);
		mZxingText = (ImageView) getView().findViewById(R.id.add_zxing);
		mTt = (TextView) getView().findViewById(R.id.tt);
	}

	@Override
	public void initData() {

		mConfig = AppConfig.getAppConfig(getContext());
		mType = getArguments().getInt("type");
		mCardMobile = mConfig.getMobile();

	}

	@Override
	public void setListener() {

		// The scan icon shows only while the card field is empty and hides as soon as the field
		// holds any text, including text set from a scan result.
		mMovieCard.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = s.toString();
				if (text.length() > 0) {
					if (mZxingText.getVisibility() == View.VISIBLE) {
						mZxingText.setVisibility(View.GONE);
					}
				} else {
					if (mZxingText.getVisibility() == View.GONE) {
						mZxingText.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// mTt appears on ACTION_MOVE and hides on ACTION_UP, so a tap without movement never shows
		// it. Returning false leaves the event to the view, so the click listener set below still
		// fires.
		mZxingText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					if (mTt.getVisibility() == View.GONE) {
						mTt.setVisibility(v.VISIBLE);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (mTt.getVisibility() == View.VISIBLE) {
						mTt.setVisibility(View.GONE);
					}
					break;
				default:
					break;
				}
				return false;
			}
		});

		mBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both checks use trimmed text, so whitespace-only input counts as empty and stops
				// before any request is made.
				if (Utils.isNull(mMovieCard.getText().toString().trim())) {
					new AlertDialog(getContext()).builder()
							.setMsg("请输入卡号").show();
					return;
				}
				if (Utils.isNull(mPasswd.getText().toString().trim())) {
					new AlertDialog(getContext()).builder()
							.setMsg("请输入卡密码").show();
					return;
				}
				CommonUtil.hide(getContext(), mMovieCard);
				// Only the trimmed card number is passed in; bindCard reads the password field
				// itself.
				bindCard(mMovieCard.getText().toString().trim());

			}
		});

		mBackText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonUtil.hide(getContext(), mMovieCard);
				finishFragment();
			}
		});

		mZxingText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 30 must match the case handled in onActivityResult.
				startActivityForResult(intent, 30);
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 30:
			// Only result code 100 is accepted. The card field is filled from the "result" extra
			// only when the "code" extra is non-empty; any other result leaves the field as it
			// was.
			if (resultCode == 100) {
				Bundle bd = data.getExtras();
				String result = bd.getString("result");
				String res_code = bd.getString("code");
				if (Utils.isNotNull(res_code)) {
					mMovieCard.setText(result);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Reads and trims both fields, stores the card number and the Md5Utils.md5 output of the
	 * password in card_no and card_passwd, then posts them to the card-validate endpoint without a
	 * mobile number.
	 */
	public void cardValidate() {
		startLoading();
		startLoading();
		FinalHttp http = new FinalHttp();
		AjaxParams params = new AjaxParams();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		card_no = mMovieCard.getText().toString().trim();
		card_passwd = mPasswd.getText().toString().trim();

		card_passwd = Md5Utils.md5(card_passwd);
		params.put("app_key", AppInterface.APP_KEY);
		params.put("token", token);
		params.put("token_id", token_id);
		params.put("card_no", card_no);
		params.put("card_pwd_md5", card_passwd);
		params.put("noncestr", CommonUtil.getRandomString());
		// sign1 covers every parameter put before it, so it must stay the last put; anything added
		// afterwards would be sent unsigned.
		String sign1 = CommonUtil.getSignValue(params.getUrlParams());
		params.put("sign1", sign1);
		http.post(AppInterface.cardValidate(), params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t, Object... values) {
				super.onSuccess(t, values);
				// A null or empty body, or one that fails to parse, is dropped without sending a
				// message; loading still ends below.
				if (t != null && !"".equals(t.toString())) {
					String json = new String(t.toString());
					try {
						JSONObject object = new JSONObject(json);
						Message msg = new Message();
						msg.obj = object;
						msg.what = ADD_CARD_SUCCESS;
						mHandler.sendMessage(msg);
					} catch (Exception e) {

					}
				}
				endLoading();
			}

			@Override
			public void onFailure(Exception e, Object... values) {
				super.onFailure(e, values);
				mHandler.sendEmptyMessage(ADD_CARD_FAIL);
				endLoading();
			}
		});
	}

	/**
	 * type selects what runs again after a successful refresh: 1 runs cardValidate and 2 runs
	 * bindCard(card_no); other values only store the token. Unsuccessful responses and network
	 * errors are ignored, so the original call is not retried.
	 */
	public void token(final int type) {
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
		if (Utils.isNotNull(member_passport)) {
			params.put("member_passport", member_passport);
		} else {
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}

		SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>() {
		}.getType(), new Response.Listener<BaseResponse<RToken>>() {

			@Override
			public void onResponse(BaseResponse<RToken> response) {
				if (response.isSuccessed()) {
					// The token pair must be stored before the retry, since both retried calls
					// read token and token_id from mConfig.
					mConfig.setToken(response.getData().getToken().getToken());
					mConfig.setToken_id(response.getData().getToken().getToken_id());
					if(type == 1){
						cardValidate();
					}else if(type == 2){
						bindCard(card_no);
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
	 * Sets card_no before posting so a token retry resends the same number. The password is
	 * re-read from the field and passed through Md5Utils.md5 on every call, so a retry uses
	 * whatever the field holds at that moment.
	 */
	public void bindCard(String card_number) {
		startLoading();
		FinalHttp http = new FinalHttp();
		AjaxParams params = new AjaxParams();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		card_no = card_number;
		card_passwd = mPasswd.getText().toString().trim();
		card_passwd = Md5Utils.md5(card_passwd);
		params.put("app_key", AppInterface.APP_KEY);
		params.put("token", token);
		params.put("token_id", token_id);
		params.put("card_no", card_number);
		// mCardMobile is read from AppConfig in initData, because this screen has no field for it.
		params.put("mobile", mCardMobile);
		params.put("card_pwd_md5", card_passwd);
		params.put("noncestr", CommonUtil.getRandomString());
		String sign1 = CommonUtil.getSignValue(params.getUrlParams());
		params.put("sign1", sign1);
		http.post(AppInterface.cardApply(), params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t, Object... values) {
				super.onSuccess(t, values);
				// A null or empty body returns without reaching the handler.
				if (t == null || "".equals(t.toString())) {
					return;
				}
				String json = new String(t.toString());
				try {
					JSONObject object = new JSONObject(json);
					Message msg = new Message();
					msg.obj = object;
					msg.what = CARD_BIND_SUCCESS;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					Utils.showToast(e.toString());
					endLoading();
				}
			}

			@Override
			public void onFailure(Exception e, Object... values) {
				super.onFailure(e, values);
				Utils.showToast(e.toString());
				endLoading();
			}

		});

	}

	@Override
	public int getContentViewResource() {
		return R.layout.addmoviecard;
	}

	@Override
	public String getNavTitle() {
		return "添加观影通";
	}
}
