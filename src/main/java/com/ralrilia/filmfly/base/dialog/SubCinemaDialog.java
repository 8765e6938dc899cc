/*
 * A dropdown of cinema filters: a left list of filter groups and a right list showing the selected
 * group's entries. The data is loaded from the server for the saved city, plus an optional movie
 * and plan date. queryCinemaFilters posts the request, and on a token error code it calls token,
 * which refreshes the stored token and queries again. All results reach the UI through mHandler,
 * which rebuilds both adapter lists. Picking an entry or the all option posts an EventMsg on
 * EventBus, cancels the dialog and resets the caller's arrow image.
 */
package com.ralrilia.filmfly.base.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.ralrilia.filmfly.film.adapter.CinemaDialogMainAdapter;
import com.ralrilia.filmfly.film.adapter.CinemaDialogSubMainAdapter;
import com.ralrilia.filmfly.film.entity.CinemaToken;
import com.ralrilia.filmfly.film.entity.FilterList;
import com.ralrilia.filmfly.film.entity.Filters;
import com.ralrilia.filmfly.main.entity.NewComparator;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SubCinemaDialog extends Dialog {

	private BaseFragment fragment;
	private ImageView mImage;
	private LinearLayout mLlOutside;
	SharedPreferences sh;
	private ListView mBandListview;
	private ListView mAreaListView;
	/**
	 * Both lists are created in initData and handed to the adapters. They are cleared and refilled
	 * in place, never replaced, so the adapters keep showing the same list objects.
	 */
	private List<Filters> mFilterList;
	private List<FilterList> mFilterListList;
	private CinemaDialogMainAdapter mMainAdapter;
	private CinemaDialogSubMainAdapter mSubMainAdapter;
	private final int FILTER_SUCCESS = 0;
	private final int FILTER_FAIL = 1;
	private final int FILTER_ERROR = 2;
	private int mCurrentPostion = 0;
	private String mMovieId, mPlanDate, mDate;
	private String mCityId;
	/**
	 * Bound to the looper of the thread that constructs the dialog; the network callbacks send
	 * messages here, so list changes and toasts happen on that thread.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case FILTER_SUCCESS:
				mFilterList.clear();
				mFilterListList.clear();
				List<Filters> filters = (List<Filters>) msg.obj;
				// Copies the received list, so mFilterList does not share the response's list
				// object.
				List<Filters> params1 = new ArrayList<Filters>(filters);
				mFilterList.addAll(params1);
				// select the first group and show its entries
				mCurrentPostion = 0;

				// An empty response leaves the right list empty instead of failing on get(0).
				if (!filters.isEmpty()) {
					List<FilterList> list = filters.get(mCurrentPostion).getList();
					mFilterListList.addAll(list);
				}
				// Entries are sorted with NewComparator only here; tapping a group in the left
				// list shows its entries in server order.
				Collections.sort(mFilterListList, new NewComparator());
				
				mMainAdapter.setCurrent(mCurrentPostion);
				mMainAdapter.notifyDataSetChanged();
				mSubMainAdapter.notifyDataSetChanged();
				break;
			case FILTER_FAIL:
				Utils.showToast((String) msg.obj);
				break;
			case FILTER_ERROR:
				Utils.showToast("网络请求失败，请稍后重试");
				break;
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well, and the base
			// Handler version does nothing.
			return false;
		}

	});

	private TextView mTvAll;
	private AppConfig mConfig;


	public SubCinemaDialog(BaseFragment fragment, ImageView image, String mMovieId, String mPlanDate) {
		super(fragment.getActivity(), R.style.setting_dialog_style);
		this.fragment = fragment;
		mImage = image;
		this.mMovieId = mMovieId;
		this.mPlanDate = mPlanDate;
		setContentView(R.layout.cinema_layout);
		mConfig = AppConfig.getAppConfig(getContext());
		initView();
		initData();
		setListener();
	}

	public void initView() {
		mBandListview = (ListView) findViewById(R.id.band_listview);
		mAreaListView = (ListView) findViewById(R.id.area_listView);
		mLlOutside = ((LinearLayout) findViewById(R.id.ll_outside));
		mTvAll = (TextView) findViewById(R.id.tv_all);

	}

	public void initData() {
		setCanceledOnTouchOutside(true);
		// The city id defaults to "0". The query runs only when a city name is saved, so without
		// one both lists stay empty.
		sh = fragment.getActivity().getSharedPreferences("city", fragment.getActivity().MODE_PRIVATE);
		String cityId = sh.getString("id", "0");
		String cityName = sh.getString("cityName", "");
		mFilterList = new ArrayList<>();
		mFilterListList = new ArrayList<>();
		mMainAdapter = new CinemaDialogMainAdapter(this.fragment.getContext(), mFilterList);
		mBandListview.setAdapter(mMainAdapter);
		mSubMainAdapter = new CinemaDialogSubMainAdapter(this.fragment.getContext(), mFilterListList);
		mAreaListView.setAdapter(mSubMainAdapter);
		if (!Utils.isNull(cityName)){
			mCityId = cityId;
			queryCinemaFilters();
		}
	}

	public void setListener() {
		mLlOutside.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
				mImage.setImageResource(R.drawable.top_unchoice);
			}
		});
		// Every way the dialog closes also resets the caller's arrow image to the unselected
		// drawable.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				dismiss();
				mImage.setImageResource(R.drawable.top_unchoice);
			}
		});

		mTvAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 全部所选条件
				Bundle bundle = new Bundle();
				// The all choice is marked by this key instead of a filter object. Both choices
				// post an EventMsg with code 1 and differ only in their bundle key.
				bundle.putString("sub_cinema_dialog_all", "all");
				EventMsg msg = new EventMsg(1, bundle);
				EventBus.getDefault().post(msg);
				SubCinemaDialog.this.cancel();
				mImage.setImageResource(R.drawable.top_unchoice);
			}
		});
		
		mBandListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Refills the right list from the tapped group and marks that group as current in
				// the left adapter.
				mFilterListList.clear();
				mCurrentPostion = position;
				mFilterListList.addAll(mFilterList.get(mCurrentPostion).getList());
				mMainAdapter.setCurrent(mCurrentPostion);
				mMainAdapter.notifyDataSetChanged();
				mSubMainAdapter.notifyDataSetChanged();
			}
		});
		mAreaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// 具体所选条件
				Bundle bundle = new Bundle();
				// Sends the entry at the tapped position of mFilterListList, the same list the
				// right adapter displays.
				bundle.putSerializable("sub_filter", (Serializable) mFilterListList.get(position));
				EventMsg msg = new EventMsg(1, bundle);
				EventBus.getDefault().post(msg);
				SubCinemaDialog.this.cancel();
				mImage.setImageResource(R.drawable.top_unchoice);
			}
		});
	}

	/**
	 * Builds the request from the stored token pair and the city, adding the movie id and plan
	 * date only when they are present.
	 */
	public void queryCinemaFilters() {
		fragment.startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		final Map<String, String> params = AppInterface.getParams();
		params.put("token_id",token_id);
		params.put("token",token);
		params.put("city_id",mCityId);
		if(Utils.isNotNull(mMovieId)){
			params.put("movie_id", mMovieId);
		}
		if(Utils.isNotNull(mPlanDate)){
			params.put("plan_date", mPlanDate);
		}
		SethVolleyUtils.post(AppInterface.cinemaFilters1(), params, new TypeToken<BaseResponse<CinemaToken>>() {
		}.getType(), new Response.Listener<BaseResponse<CinemaToken>>() {
			@Override
			public void onResponse(BaseResponse<CinemaToken> t) {
				// Success passes the filter groups to mHandler. The three listed codes trigger
				// token and a new query, and any other failure sends the server message to be
				// shown as a toast.
				if(t.isSuccessed()){
					Message msg = new Message();
					msg.obj = t.getData().getFilters();
					msg.what = FILTER_SUCCESS;
					mHandler.sendMessage(msg);
				}else {
						// token expired or invalid: refresh it and query again
						if(t.getRet_code().equals("40013")||t.getRet_code().equals("40010")||t.getRet_code().equals("40011")){
							token();
						}else{

							Message msg = new Message();
							msg.obj = t.getRet_message();
							msg.what = FILTER_FAIL;
							mHandler.sendMessage(msg);
						}
				}
				// Loading ends here even when token has started a refresh; queryCinemaFilters
				// starts loading again once the refresh succeeds.
				fragment.endLoading();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mHandler.sendEmptyMessage(FILTER_ERROR);
				fragment.endLoading();
			}
		});
	}


	/**
	 * Requests a new token with stamp, sign, app version, device id and OS, using the stored
	 * passport if there is one and the default passport otherwise. On success it saves the token
	 * and token id and then queries the filters again.
	 */
	public void token(){
		String stamp = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String client_ver = DeviceUtils.getVersionName(getContext());
		String device_imei = DeviceUtils.getDeviceID(getContext());
		String passort = mConfig.getPassort();
		Map<String, String> params = CommonUtil.getParams();
		params.put("stamp", stamp);
		params.put("sign", sign);
		params.put("client_ver", client_ver);
		params.put("device_imei", device_imei);
		params.put("device_os", AppInterface.DEVICE_OS);
		if(Utils.isNotNull(passort)){
			params.put("member_passport", passort);
		}else{
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}
		SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>() {
		}.getType(), new Response.Listener<BaseResponse<RToken>>() {
			@Override
			public void onResponse(BaseResponse<RToken> t) {
				if(t.isSuccessed()){
					mConfig.setToken(t.getData().getToken().getToken());
					mConfig.setToken_id(t.getData().getToken().getToken_id());
					queryCinemaFilters();
				}else{
					Message msg = new Message();
					msg.obj = t.getRet_message();
					msg.what = FILTER_FAIL;
					mHandler.sendMessage(msg);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mHandler.sendEmptyMessage(FILTER_ERROR);
			}
		});
	}



}
