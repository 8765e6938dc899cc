/*
 * A popup window that loads cinema filter groups for the stored city and shows them as a two-level
 * picker: groups on the left, the chosen group's options on the right. queryCinemaFilters posts
 * the request, and its reply reaches mHandler, which refills the two backing lists and refreshes
 * both adapters; any of three listed return codes routes through token() to renew credentials and
 * query again. Choosing an option or the "all" entry posts an EventMsg on the default EventBus and
 * dismisses the popup, whose dismiss listener resets the caller's ImageView.
 */
package com.ralrilia.filmfly.base.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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

public class CinemaPopupWindow extends PopupWindow {

    /**
     * Message codes for mHandler; every reply except a credential retry is turned into one of
     * these three.
     */
    private final int FILTER_SUCCESS = 0;
    private final int FILTER_FAIL = 1;
    private final int FILTER_ERROR = 2;

    private ListView mBandListview;
    private ListView mAreaListView;
    /**
     * Filter groups for the left list; after being handed to mMainAdapter in initData it is only
     * cleared and refilled, never reassigned.
     */
    private List<Filters> mFilterList;
    /**
     * Options of the highlighted group for the right list, kept sorted with NewComparator and
     * likewise refilled in place.
     */
    private List<FilterList> mFilterListList;
    private CinemaDialogMainAdapter mMainAdapter;
    private CinemaDialogSubMainAdapter mSubMainAdapter;
    /**
     * Index into mFilterList of the highlighted group; set back to 0 on each successful load.
     */
    private int mCurrentPostion = 0;
    private TextView mTvAll;
    private AppConfig mConfig;
    private String mCityId;
    /**
     * Host fragment, used only for startLoading/endLoading around each request.
     */
    private BaseFragment fragment;
    private ImageView mImage;
    private LinearLayout mLayout;
    SharedPreferences sh;
    /**
     * Context from the constructor, used for inflation, preferences, both adapters and the device
     * details in token().
     */
    private Context mCtx;
    /**
     * Root view inflated from cinema_layout; it is the popup's content and the parent searched by
     * initView.
     */
    private View mView;

    /**
     * Created as a field initializer, so it exists before initData starts the first query.
     * Handler(Callback) binds to the constructing thread's looper, so list and adapter changes run
     * there rather than inside the network callback.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Success replaces both lists, highlights group 0 and shows its options sorted
                // with NewComparator. Example: two groups arrive, the first with four options, so
                // the left list shows two rows with row 0 highlighted and the right list those
                // four options.
                case FILTER_SUCCESS:
                    mFilterList.clear();
                    mFilterListList.clear();
                    // msg.obj is the response's filters list and must be non-null, since the copy
                    // below is built from it.
                    List<Filters> list = (List<Filters>) msg.obj;
                    List<Filters> newlist = new ArrayList<>(list);
                    mFilterList.addAll(newlist);
                    mCurrentPostion = 0;
                    // With an empty reply both lists stay empty and no sort runs.
                    if (!mFilterList.isEmpty()) {
                        List<FilterList> list1 = mFilterList.get(0).getList();
                        mFilterListList.addAll(list1);
                        Collections.sort(mFilterListList, new NewComparator());
                    }
                    mMainAdapter.setCurrent(mCurrentPostion);
                    mMainAdapter.notifyDataSetChanged();
                    mSubMainAdapter.notifyDataSetChanged();
                    break;
                // Shows the server's ret_message as a toast; the lists keep their content.
                case FILTER_FAIL:
                    Utils.showToast((String) msg.obj);
                    break;
                // Network failures carry no payload and leave the lists as they were.
                case FILTER_ERROR:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run too, which does nothing for
            // a plain Handler.
            return false;
        }
    });

    /**
     * Order matters: mView is inflated and set as content before initView looks children up in it,
     * and initView runs before initData attaches adapters.
     */
    public CinemaPopupWindow(Context ctx, BaseFragment fragment, ImageView mImage) {
        super(ctx);
        this.mCtx = ctx;
        this.fragment = fragment;
        this.mImage = mImage;
        mView = View.inflate(ctx, R.layout.cinema_layout, null);
        setFocusable(true);
        // With focus and outside touch enabled, touches outside the popup and the back key can
        // dismiss it; PopupWindow needs the background drawable set below for outside-touch
        // dismissal on older Android releases.
        setOutsideTouchable(true);
        setContentView(mView);
        // Spans the full width and is as tall as its content.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0xeeeeee);
        setBackgroundDrawable(dw);
        mConfig = AppConfig.getAppConfig(ctx);
        initView();
        initData();
        setListener();
    }

    public void initView() {
        mBandListview = (ListView) mView.findViewById(R.id.band_listview);
        mAreaListView = (ListView) mView.findViewById(R.id.area_listView);
        mTvAll = (TextView) mView.findViewById(R.id.tv_all);
        mLayout = (LinearLayout) mView.findViewById(R.id.ll);
    }

    /**
     * Reads the city from the "city" preferences, id defaulting to "0" and name to an empty
     * string. Adapters are attached before any data so the lists exist; the query runs only when
     * Utils.isNull does not flag the stored name, so without a saved city the popup stays empty.
     */
    public void initData() {
        sh = mCtx.getSharedPreferences("city", Context.MODE_PRIVATE);
        String cityId = sh.getString("id", "0");
        String cityName = sh.getString("cityName", "");
        mFilterList = new ArrayList<>();
        mFilterListList = new ArrayList<>();
        mMainAdapter = new CinemaDialogMainAdapter(mCtx, mFilterList);
        mBandListview.setAdapter(mMainAdapter);
        mSubMainAdapter = new CinemaDialogSubMainAdapter(mCtx, mFilterListList);
        mAreaListView.setAdapter(mSubMainAdapter);
        if (!Utils.isNull(cityName)) {
            mCityId = cityId;
            queryCinemaFilters();
        }
    }

    public void setListener() {
        // A touch released above mLayout's top edge dismisses the popup. Example: mLayout top at
        // 150, release at y 90 dismisses, release at y 400 leaves it open. Returning true consumes
        // every touch that reaches mView itself.
        mView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int x = mLayout.getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < x) {
                        dismiss();
                    }
                }
                return true;
            }
        });
        // Every dismissal, from the touch handler, a list click or an outside touch, resets mImage
        // to top_unchoice.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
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
                dismiss();
                mImage.setImageResource(R.drawable.top_unchoice);
            }
        });

        // Example: tapping row 1 refills the right list with group 1's options, sorts them with
        // NewComparator and moves the left-list highlight to row 1.
        mBandListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mFilterListList.clear();
                mCurrentPostion = position;
                mFilterListList.addAll(mFilterList.get(mCurrentPostion).getList());
                Collections.sort(mFilterListList, new NewComparator());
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
                dismiss();
                mImage.setImageResource(R.drawable.top_unchoice);
            }
        });
    }

    /**
     * Posts the stored token pair and mCityId to the cinema filters endpoint; initData sets
     * mCityId before the first call.
     */
    public void queryCinemaFilters() {
        fragment.startLoading();
        String token = mConfig.getToken();
        String tokenId = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", tokenId);
        params.put("token", token);
        params.put("city_id", mCityId);
        // The anonymous TypeToken subclass keeps the generic type BaseResponse<CinemaToken> for
        // Gson to parse the reply.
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
                // Ends loading on every response branch; a retry from token() calls startLoading
                // again.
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
    public void token() {
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String version = DeviceUtils.getVersionName(mCtx);
        String deviceID = DeviceUtils.getDeviceID(mCtx);
        String memberPassport = mConfig.getPassort();
        Map<String, String> params = CommonUtil.getParams();
        params.put("stamp", stamp);
        params.put("sign", sign);
        params.put("client_ver", version);
        params.put("device_imei", deviceID);
        params.put("device_os", AppInterface.DEVICE_OS);
        if (Utils.isNotNull(memberPassport)) {
            params.put("member_passport", memberPassport);
        } else {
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
            // A failed refresh is dropped: no retry runs and the lists stay as they were.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }
}
