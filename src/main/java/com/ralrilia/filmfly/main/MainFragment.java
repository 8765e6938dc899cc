/*
 * Four-tab home screen. getRadioButtons and getFragments each list four entries in the same order:
 * film, cinema, search and my. initData loads AppConfig and requests version data, and the Volley
 * callbacks hand results to mHandler, which runs CheckVersionTool on success. Between onResume and
 * onPause it listens on EventBus to switch tabs. It also posts EventMsg objects when the my tab is
 * checked and when picker results return. getWindowData fetches popup banners using the stored
 * token and calls token() to store a new one on three error codes.
 */
package com.ralrilia.filmfly.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQTabFragment;
import com.ralrilia.filmfly.base.dialog.ActionSheetDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.entity.Version;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CheckVersionTool;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.film.activity.CinemaFilmFragment;
import com.ralrilia.filmfly.film.activity.FilmFragment;
import com.ralrilia.filmfly.film.activity.SearchMainFragment;
import com.ralrilia.filmfly.film.entity.PubBanner;
import com.ralrilia.filmfly.film.entity.PubBannerToken;
import com.ralrilia.filmfly.my.activity.My_Fragment;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainFragment extends BaseQTabFragment {

	private RadioGroup mRadioGroup;
	/**
	 * "what" codes that the Volley callbacks put on messages and mHandler switches on.
	 */
	private final int POP_SUCCESS = 0;
	private final int POP_FAIL = 1;
	private final int VERSION_SUCCESS = 2; 
	private final int VERSION_FAIL = 3;
	/**
	 * Sent as city_id in getWindowData.
	 */
	private String mCityId;
	private AppConfig mConfig;
	
	public static BaseFragment newInstance() {
		BaseFragment fragment = new MainFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	/**
	 * getArguments cannot be null here because newInstance always sets an empty Bundle before
	 * movie_id is added.
	 */
	public static BaseFragment newInstance1(String movieId) {
		BaseFragment fragment = newInstance();
		fragment.getArguments().putString("movie_id", movieId);
		return fragment;
	}

	/**
	 * EventBus delivers this on the main thread, but only while this fragment is registered
	 * between onResume and onPause. Indexes 0, 1 and 2 are the film, main_fragment_activities and
	 * search buttons.
	 */
	public void onEventMainThread(EventMsg msg){
		if (msg.msg == AppInterface.MSG_INDEX) {
			getRadioButtons()[0].setChecked(true);
		};
		if (msg.msg == AppInterface.MSG_CINEMA_LIST) {
			getRadioButtons()[1].setChecked(true);
		};
		if (msg.msg == AppInterface.MSG_DISCOVER_INDEX) {
			getRadioButtons()[2].setChecked(true);
		}
	}
	
	@Override
	public RadioButton[] getRadioButtons() {
		// A new array is built from the current view on every call, so it needs the view to exist.
		return new RadioButton[]{(RadioButton) getView().findViewById(R.id.main_fragment_film),
						        (RadioButton) getView().findViewById(R.id.main_fragment_activities),
								(RadioButton) getView().findViewById(R.id.main_fragment_search), 
								(RadioButton) getView().findViewById(R.id.main_fragment_my) };
	}

	@Override
	public int getContentViewResource() {
		return R.layout.main_fragment;
	}

	@Override
	public int getFrameLayoutResource() {
		return R.id.main_fragment_contents;
	}

	@Override
	public BaseFragment[] getFragments() {
		return new BaseFragment[] {new FilmFragment(),new CinemaFilmFragment(), new SearchMainFragment(), new My_Fragment() };
	}

	@Override
	public void initComponent() {
		hideNavBar();
		mRadioGroup = (RadioGroup) getView().findViewById(R.id.main_fragment_tab);
	}

	@Override
	public void initData() {
		super.initData();
		mConfig = AppConfig.getAppConfig(getContext());
		initVersion();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here and registering in onResume keeps exactly one registration per
		// resume.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		EventBus.getDefault().register(this);
		super.onResume();
	}

	public void initVersion() {
		// The request is kept in mQueryRequest and sent with null params. Only a response reaches
		// mHandler; network errors are dropped with no message.
		mQueryRequest = SethVolleyUtils.post(AppInterface.updateVersion(),null,
				new TypeToken<BaseResponse<Version>>(){}.getType(),
				new Response.Listener<BaseResponse<Version>>() {
					@Override
					public void onResponse(BaseResponse<Version> response) {
						if (response.isSuccessed()) {
							Message message = new Message();
							message.what = VERSION_SUCCESS;
							message.obj = response.getData();
							mHandler.sendMessage(message);
						}else {
							Message message = new Message();
							message.what = VERSION_FAIL;
							message.obj = response.getRet_message();
							mHandler.sendMessage(message);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						
					}
				});
	}

	public void getWindowData(){
		// resultTokenId holds getToken and resultToken holds getToken_id. The puts below pair them
		// back, so the "token_id" and "token" keys each get their matching stored value.
		String resultTokenId = mConfig.getToken();
		String resultToken = mConfig.getToken_id();
		Map<String, String> params = AppInterface.getParams();
		params.put("token_id", resultToken);
		params.put("token", resultTokenId);
		params.put("city_id", mCityId);
		mQueryRequest = SethVolleyUtils.post(AppInterface.pubPopup(), params,
				new TypeToken<BaseResponse<PubBannerToken>>() {}.getType(),
				new Response.Listener<BaseResponse<PubBannerToken>>() {
					@Override
					public void onResponse(BaseResponse<PubBannerToken> response) {
						if (response.isSuccessed()) {
							Message msg = new Message();
							msg.obj = response.getData().getList();
							msg.what = POP_SUCCESS;
							mHandler.sendMessage(msg);
						}else if (response.getRet_code().equals("40013")||response.getRet_code().equals("40010")||response.getRet_code().equals("40011")) {
							token();
						} else{
							Utils.showToast(response.getRet_message());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}     
				},false);     
	}

	/**
	 * The callback returns false, so after this switch the Handler's own handleMessage also runs.
	 * The handler uses the looper of the thread that constructs the fragment.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case POP_SUCCESS:
				// An empty list would throw here when get(0) is called.
				List<PubBanner> pubBanners = (List<PubBanner>) msg.obj;
				pubBanners.get(0).getId();
				break;
				
			case VERSION_SUCCESS:
				Version version = (Version) msg.obj;
				// The version from the server is passed with this context and 0 to
				// CheckVersionTool.
				CheckVersionTool checkVersionTool = new CheckVersionTool(getContext(), 0);
				checkVersionTool.checkVersion(version);
				break;
				
			case VERSION_FAIL:
				break;
			}
			return false;
		}
	});
	
	@Override
	public void setListener() {
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only checking the my tab posts an event: EventMsg code 3 with "my_fragment" set
				// to 1.
				if (checkedId == R.id.main_fragment_my) {
					Bundle bundle = new Bundle();
					bundle.putInt("my_fragment", 1);
					EventMsg msg = new EventMsg(3, bundle);
					EventBus.getDefault().post(msg);
				}
			}
		});
	}
	public void token(){
		// Builds the init request from a timestamp, a sign, the app version, the device id and the
		// OS. The member passport falls back to AppInterface.MEMBER_PASSPORT when Utils.isNotNull
		// rejects the stored one.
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
		if(Utils.isNotNull(member_passport)){
			params.put("member_passport", member_passport);
		}else {
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}
		
		// Unlike the other requests, this one is not kept in mQueryRequest.
		SethVolleyUtils.post(AppInterface.pubInit(), params,
				new TypeToken<BaseResponse<RToken>>(){}.getType(),
				new Response.Listener<BaseResponse<RToken>>() {
					@Override
					public void onResponse(BaseResponse<RToken> response) {
						if (response.isSuccessed()) {
							// The token and token_id are saved in AppConfig, which getWindowData
							// reads on its next call.
							mConfig.setToken(response.getData().getToken().getToken());
							mConfig.setToken_id(response.getData().getToken().getToken_id());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// These three request codes become EventMsg code 1, with "my_url" set to the request code.
		// For example, 2543 with data posts my_url 2543 and my_data set to the path resolved from
		// the returned Uri.
		if (requestCode == 2254 || requestCode == 2542 || requestCode == 2543) {
			Bundle bundle = new Bundle();
			bundle.putInt("my_url", requestCode);
			// 2542 carries no my_data. The other two resolve a path from data.getData(); a null
			// result Intent (picker cancelled) posts nothing.
			if (requestCode != 2542) {
				if (data == null) {
					return;
				}
				bundle.putString("my_data", ActionSheetDialog.getPath(getContext(), data.getData()));
			}
			EventMsg msg = new EventMsg(1, bundle);
			EventBus.getDefault().post(msg);
		}
	}
}
