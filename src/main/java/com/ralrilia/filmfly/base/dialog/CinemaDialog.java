/*
 * A dialog that loads cinema filter groups for the stored city and shows them as a two-level
 * picker: groups on the left, the chosen group's options on the right. queryCinemaFilters posts
 * the request, and each reply reaches mHandler, which refills the two backing lists and refreshes
 * both adapters. A reply carrying any of three listed return codes goes through token() instead,
 * which saves fresh credentials in AppConfig and queries again. Picking an option or the "all"
 * entry posts an EventMsg on the default EventBus, closes the dialog and sets the caller's
 * ImageView back to top_unchoice.
 */
package com.ralrilia.filmfly.base.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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

public class CinemaDialog extends Dialog {

    /**
     * Message codes for mHandler; every reply from queryCinemaFilters except a credential retry
     * becomes one of these three before any list or toast is touched.
     */
    private final int FILTER_SUCCESS = 0;
    private final int FILTER_FAIL = 1;
    private final int FILTER_ERROR = 2;

    private ListView mBandListview;
    private ListView mAreaListView;
    /**
     * Filter groups shown in the left list; once handed to mMainAdapter in initData it is only
     * cleared and refilled, never reassigned.
     */
    private List<Filters> mFilterList;
    /**
     * Options of the highlighted group, shown in the right list and kept sorted with
     * NewComparator; like mFilterList it is only cleared and refilled in place.
     */
    private List<FilterList> mFilterListList;
    private CinemaDialogMainAdapter mMainAdapter;
    private CinemaDialogSubMainAdapter mSubMainAdapter;
    /**
     * Index into mFilterList of the highlighted group; reset to 0 on every successful load.
     */
    private int mCurrentPostion = 0;
    private LinearLayout mLlOutside;
    private TextView mTvAll;
    private AppConfig mConfig;
    private String mCityId;
    /**
     * Host fragment, used for its activity and context and for startLoading/endLoading around each
     * request; its activity must be non-null when the dialog is built.
     */
    private BaseFragment fragment;
    private ImageView mImage;
    private LinearLayout mLayout;
    SharedPreferences sh;

    /**
     * Created as a field initializer, so it exists before the constructor body reaches initData
     * and the first query. Handler(Callback) binds to the looper of the constructing thread, so
     * list and adapter changes run there, not inside the network callback.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Success replaces both lists, highlights group 0 and shows its sorted options.
                // Example: three groups arrive, the first holding five options, so the left list
                // shows three rows with row 0 highlighted and the right list shows those five
                // options.
                case FILTER_SUCCESS:
                    mFilterList.clear();
                    mFilterListList.clear();
                    // msg.obj is the response's filters list and must be non-null, since the copy
                    // on the next line is built from it.
                    List<Filters> list = (List<Filters>) msg.obj;
                    List<Filters> newlist = new ArrayList<>(list);
                    mFilterList.addAll(newlist);
                    mCurrentPostion = 0;
                    // An empty reply leaves both lists empty; the sort below then has nothing to
                    // order.
                    if (!mFilterList.isEmpty()) {
                        List<FilterList> list1 = mFilterList.get(0).getList();
                        mFilterListList.addAll(list1);
                    }
                    Collections.sort(mFilterListList,new NewComparator());
                    mMainAdapter.setCurrent(mCurrentPostion);
                    mMainAdapter.notifyDataSetChanged();
                    mSubMainAdapter.notifyDataSetChanged();
                    break;
                // Shows the server's ret_message as a toast and leaves the lists unchanged.
                case FILTER_FAIL:
                    Utils.showToast((String) msg.obj);
                    break;
                // Network failures carry no payload, so the lists keep their previous content.
                case FILTER_ERROR:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    public CinemaDialog(BaseFragment fragment, ImageView mImage) {
        // The fragment's activity is the dialog's context, themed with setting_dialog_style.
        super(fragment.getActivity(), R.style.setting_dialog_style);
        this.fragment = fragment;
        this.mImage = mImage;
        // initView, initData and setListener must follow setContentView and run in this order:
        // initData attaches adapters to the lists found by initView.
        setContentView(R.layout.cinema_layout);
        mConfig = AppConfig.getAppConfig(getContext());
        initView();
        initData();
        setListener();
    }

    public void initView() {
        mBandListview = (ListView) findViewById(R.id.band_listview);
        mAreaListView = (ListView) findViewById(R.id.area_listView);
        mLlOutside = (LinearLayout) findViewById(R.id.ll_outside);
        mTvAll = (TextView) findViewById(R.id.tv_all);
        mLayout=(LinearLayout)findViewById(R.id.ll);
    }

    /**
     * Reads the city from the "city" preferences, with id defaulting to "0" and name to an empty
     * string. Adapters are attached first so the lists exist before any data; the query only
     * starts when Utils.isNull does not flag the stored name, so with no saved city the dialog
     * stays empty.
     */
    public void initData() {
        setCanceledOnTouchOutside(true);
        sh=fragment.getActivity().getSharedPreferences("city", Context.MODE_PRIVATE);
        String cityId = sh.getString("id","0");
        String cityName = sh.getString("cityName","");
        mFilterList = new ArrayList<Filters>();
        mFilterListList = new ArrayList<FilterList>();
        mMainAdapter = new CinemaDialogMainAdapter(fragment.getContext(), mFilterList);
        mBandListview.setAdapter(mMainAdapter);
        mSubMainAdapter = new CinemaDialogSubMainAdapter(fragment.getContext(), mFilterListList);
        mAreaListView.setAdapter(mSubMainAdapter);
        if (!Utils.isNull(cityName)) {
            mCityId = cityId;
            queryCinemaFilters();
        }
    }

    public void setListener() {
        mLlOutside.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                mImage.setImageResource(R.drawable.top_unchoice);
            }
        });
        // Runs on every dismiss or cancel, including the cancel() calls below and outside touches,
        // so mImage is reset on those paths too.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismiss();
                mImage.setImageResource(R.drawable.top_unchoice);
            }
        });
        // Posts code 1 with the key cinema_dialog_all; an option pick below posts the same code
        // with the key filter, so receivers tell them apart by bundle key.
        mTvAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("cinema_dialog_all", "all");
                EventMsg em = new EventMsg(1, bundle);
                EventBus.getDefault().post(em);
                cancel();
                mImage.setImageResource(R.drawable.top_unchoice);
            }
        });

        // Example: tapping row 2 refills the right list with group 2's options, sorts them, and
        // moves the left-list highlight to row 2.
        mBandListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mFilterListList.clear();
                mCurrentPostion = position;
                mFilterListList.addAll(mFilterList.get(mCurrentPostion).getList());
                Collections.sort(mFilterListList,new NewComparator());
                mMainAdapter.setCurrent(mCurrentPostion);
                mMainAdapter.notifyDataSetChanged();
                mSubMainAdapter.notifyDataSetChanged();
            }
        });

        mAreaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // position indexes mFilterListList, the same sorted list the right adapter was
                // built on.
                bundle.putSerializable("filter", (Serializable) mFilterListList.get(position));
                EventMsg em = new EventMsg(1, bundle);
                EventBus.getDefault().post(em);
                cancel();
                mImage.setImageResource(R.drawable.top_unchoice);
            }
        });
    }

    /**
     * Posts token, token_id and city_id to the cinema filters endpoint; mCityId must already be
     * set, which initData does before calling this.
     */
    public void queryCinemaFilters() {
        fragment.startLoading();
        String token = mConfig.getToken();
        String tokenId = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", tokenId);
        params.put("token", token);
        params.put("city_id", mCityId);
        // The anonymous TypeToken subclass keeps the full generic type BaseResponse<CinemaToken>
        // for Gson to parse the reply.
        SethVolleyUtils.post(AppInterface.cinemaFilters1(), params, new TypeToken<BaseResponse<CinemaToken>>() {
        }.getType(), new Response.Listener<BaseResponse<CinemaToken>>() {
            @Override
            public void onResponse(BaseResponse<CinemaToken> bt) {
                if (bt.isSuccessed()) {
                    Message msg = new Message();
                    msg.obj = bt.getData().getFilters();
                    msg.what = FILTER_SUCCESS;
                    mHandler.sendMessage(msg);
                } else if (bt.getRet_code().equals("40013") || bt.getRet_code().equals("40010") || bt.getRet_code().equals("40011")) {
                    token();
                } else {
                    Message msg = new Message();
                    msg.obj = bt.getRet_message();
                    msg.what = FILTER_FAIL;
                    mHandler.sendMessage(msg);
                }
                // Ends loading on every response branch; a retry started by token() calls
                // startLoading again.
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
     * Requests new credentials from the init endpoint with stamp, sign, app version, device ID and
     * OS, plus the stored member passport or AppInterface.MEMBER_PASSPORT when none is stored.
     */
    public void token(){
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String version = DeviceUtils.getVersionName(getContext());
        String deviceID = DeviceUtils.getDeviceID(getContext());
        String memberPassport = mConfig.getPassort();
        Map<String, String> params = CommonUtil.getParams();
        params.put("stamp", stamp);
        params.put("sign", sign);
        params.put("client_ver", version);
        params.put("device_imei", deviceID);
        params.put("device_os", AppInterface.DEVICE_OS);
        if (Utils.isNotNull(memberPassport)){
            params.put("member_passport", memberPassport);
        }else{
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>() {
        }.getType(), new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> bt) {
                // Saves token and token_id before retrying, because queryCinemaFilters reads both
                // from mConfig.
                if (bt.isSuccessed()) {
                    mConfig.setToken(bt.getData().getToken().getToken());//保存token
                    mConfig.setToken_id(bt.getData().getToken().getToken_id());//保存token
                    queryCinemaFilters();
                }
            }
        }, new Response.ErrorListener() {
            // A failed refresh is dropped: no retry runs and the lists keep their content.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }
}
