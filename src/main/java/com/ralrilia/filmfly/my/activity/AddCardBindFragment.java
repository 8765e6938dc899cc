/*
 * Binds a card to the stored mobile number by posting a signed request to the card-apply endpoint,
 * using the card number, type and password value that newstance put into the arguments. The
 * network callback wraps the parsed JSON in a Message for the Handler. On success the Handler
 * posts an EventMsg and closes back to a list chosen by mType. On any of three error codes it
 * calls token(), which stores a fresh token pair in AppConfig and runs bindCard again. initData
 * relies on initComponent having run, since it fills the phone field found there.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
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

public class AddCardBindFragment extends BaseFragment {

	private EditText mPhone;
	private AppConfig mConfig;
	private String mCardMobile;
	private String mCardNo;
	private int mType;
	private String mCardPwd;
	private final int CARD_BIND_SUCCESS = 0;
	private final int CARD_BIND_FAIL = 1;
	private SethButton mBtn;
	
	/**
	 * Only CARD_BIND_SUCCESS is handled; msg.obj holds the whole response JSON, and this branch
	 * ends loading on every path, including after starting a token refresh.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case CARD_BIND_SUCCESS:
				JSONObject json = (JSONObject) msg.obj;
				try {
					if (json.getString("ret_code").equals("0")) {
						Bundle data = new Bundle();
						data.putString("add_card_num", "1");
						data.putBoolean("add_card_success", true);
						// Event id 1 carries add_card_num "1" and add_card_success true to any
						// EventBus subscriber, and it is posted before the finish call.
						EventMsg e = new EventMsg(1, data);
						EventBus.getDefault().post(e);
						// mType 1 returns to MovieCardFragment and 0 returns to MyCardFragment;
						// any other value leaves this fragment open after a successful bind.
						if(mType == 1){
							finish(AddCardBindFragment.class,MovieCardFragment.class);
						}else if(mType == 0){
							finish(AddCardBindFragment.class,MyCardFragment.class);
						}
					} else if(json.getString("ret_code").equals("40013") || json.getString("ret_code").equals("40010") || json.getString("ret_code").equals("40011")){
						// These three codes start a token refresh, after which token() sends the
						// bind again for mCardNo.
						token();
					}else{
						Utils.showToast(json.getString("ret_message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				endLoading();
				break;

			default:
				break;
			}
			return false;
		}
	});
	
	/**
	 * type selects the screen returned to after binding; card_pwd is sent unchanged as
	 * card_pwd_md5, because this class does no hashing of its own.
	 */
	public static BaseFragment newstance(int type,String card,String card_pwd){
		BaseFragment fragment = new AddCardBindFragment();
		Bundle data = new Bundle();
		data.putString("card_no", card);
		data.putInt("type", type);
		data.putString("card_pwd", card_pwd);
		fragment.setArguments(data);
		return fragment;
	}
	
	@Override
	public void initComponent() {
		mPhone = (EditText) getView().findViewById(R.id.et_card);
		mBtn = (SethButton) getView().findViewById(R.id.bind_fragment);
		mBtn.addEditText(mPhone);
	}

	@Override
	public void initData() {
		showNavBar();
		mConfig = AppConfig.getAppConfig(getContext());
		mCardMobile = mConfig.getMobile();
		mCardNo = getArguments().getString("card_no");
		mType = getArguments().getInt("type");
		mCardPwd = getArguments().getString("card_pwd");
		// The field shows the stored mobile, but bindCard sends mCardMobile as read from
		// AppConfig, not the field's current text.
		mPhone.setText(mCardMobile);
	}

	@Override
	public void setListener() {
		mBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bindCard(mCardNo);
			}
		});
	}

	public void bindCard(String cardNo) {
		startLoading();
		FinalHttp http = new FinalHttp();
		AjaxParams params = new AjaxParams();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("token", token);
		params.put("token_id", token_id);
		params.put("card_no", cardNo);
		params.put("mobile", mCardMobile);
		params.put("card_pwd_md5", mCardPwd);
		// A new random noncestr is generated on every call, including retries started from
		// token().
		params.put("noncestr", CommonUtil.getRandomString());
		// sign1 is computed over every parameter put so far, so it must be added last; a parameter
		// put after this line would be sent but not covered by the signature.
		String sign1 = CommonUtil.getSignValue(params.getUrlParams());
		params.put("sign1", sign1);
		http.post(AppInterface.cardApply(), params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t, Object... values) {
				super.onSuccess(t, values);
				// A null or empty body returns early without posting anything to the handler.
				if (t == null || "".equals(t.toString())) {
					return;
				}
				String json = new String(t.toString());
				try {
					JSONObject object = new JSONObject(json);
					Message msg = new Message();
					msg.obj = object;
					msg.what = CARD_BIND_SUCCESS;
					// JSON that fails to parse ends loading and shows the error instead.
					handler.sendMessage(msg);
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

	/**
	 * Builds the init request from a timestamp, sign, client version and device id, and uses the
	 * stored passport or AppInterface.MEMBER_PASSPORT when none is set. Only a successful response
	 * stores the new token pair and retries the bind; an unsuccessful response or a network error
	 * does nothing further.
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
					// Both values are saved before bindCard runs because bindCard reads token and
					// token_id back from mConfig when it builds its parameters.
					mConfig.setToken(response.getData().getToken().getToken());
					mConfig.setToken_id(response.getData().getToken().getToken_id());
					bindCard(mCardNo);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});

	}

	@Override
	public int getContentViewResource() {
		return R.layout.add_movie_card_bind_fragment;
	}
	
	@Override
	public String getNavTitle() {
		return "绑定手机";
	}
}
