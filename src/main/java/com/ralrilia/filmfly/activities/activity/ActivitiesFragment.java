/*
 * Loads the activity list for the saved or chosen city page by page into a pull-to-refresh list.
 * initData reads the stored city and calls query. Pull gestures and event-bus messages for city
 * change, login and logout reset or advance mPage and call query again. query posts a request, and
 * a successful result goes through mHandler into mHotList and the adapter. Three token-rejection
 * codes send control to token(), which stores a new token in AppConfig and then repeats query;
 * mPage is shared by all these paths, with 1 meaning replace the list and higher values meaning
 * append.
 */
package com.ralrilia.filmfly.activities.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.ILoadingLayout;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshListView;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.activities.adpater.ActivitiesAdapter;
import com.ralrilia.filmfly.activities.entity.ActivitiesToken;
import com.ralrilia.filmfly.activities.entity.Hot;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragmentEventBus;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.NetworkUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.main.entity.City;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivitiesFragment extends BaseQFragmentEventBus {

    private PullToRefreshListView mListView;
    /**
     * Page number sent to the server: reset to 1 on refresh and on city, login or logout events,
     * raised on pull-up, and stepped back by one when a later page fails.
     */
    private int mPage = 1;
    private AppConfig mConfig;
    private String mCityId;
    private List<Hot> mHotList;
    private ActivitiesAdapter mActivitiesAdapter;
    private LinearLayout mLlUse;
    private static final int ACTIVITIES_SUCCESS = 0;
    private static final int ACTIVITIES_FAIL = 1;

    @Override
    public int getContentViewResource() {
        return R.layout.main_activities_fragment;
    }

    @Override
    public String getNavTitle() {
        return "";
    }

    @Override
    public void onEventMainThread(EventMsg msg) {
        // Bundle.getInt returns 0 for absent keys, so only a stored 1 triggers the login or logout
        // reload; the three checks are independent, so one event carrying several of them sends
        // several queries.
        Bundle b = msg.data;
        City city = (City) b.get("city");
        int type = b.getInt("logout");
        int type1 = b.getInt("login_1");
        //切换城市后重新加载数据
        if (city != null) {
            // mHotList is null until initData has run; clearing it here removes the old city's
            // items at once instead of waiting for the new page.
            if (mHotList != null) {
                mHotList.clear();
                mActivitiesAdapter.notifyDataSetChanged();
            }
            mCityId = city.getId();
            mPage = 1;
            query(mCityId);


        }
        //登陆成功后重新加载数据
        if (type1 == 1) {
            mPage = 1;
            query(mCityId);
        }
        //退出登陆后重新加载数据
        if (type == 1) {
            mPage = 1;
            query(mCityId);
        }
    }

    @Override
    public void initComponent() {
        mListView = (PullToRefreshListView) getView().findViewById(R.id.activities_listview);
        mLlUse = (LinearLayout) getView().findViewById(R.id.ll_no);
    }


    @Override
    public void initData() {

        mConfig = AppConfig.getAppConfig(getContext());
        setPullToRefreshLable();
        // 刷新模式
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mHotList = new ArrayList<>();
        mActivitiesAdapter = new ActivitiesAdapter(this, mHotList);

        mListView.setAdapter(mActivitiesAdapter);
        SharedPreferences sp = getActivity().getSharedPreferences("city", 0);
        // The id falls back to "0", but a query runs only when a city name was saved, so with no
        // stored city the list stays empty until a city event arrives.
        String id = sp.getString("id", "0");
        String cityName = sp.getString("cityName", "");
        String letter = sp.getString("letter", "");
        if (!TextUtils.isEmpty(cityName)) {
            mCityId = id;
            // The cache is cleared before the first load so the list is not filled from an older
            // cached response while the network is up.
            clearCache();
            mPage = 1;

            query(mCityId);

        }
    }

    /**
     * 清除缓存
     */
    public void clearCache() {
        //没有网络时不用删除缓存数据，否则删除
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            SethVolleyUtils.clearCache(AppInterface.articleGroups());
        }
    }

    private void setPullToRefreshLable() {
        // The flags (true, false) select the header used by pull-down, and (false, true) select
        // the footer used by pull-up.
        ILoadingLayout loadingLayout = mListView.getLoadingLayoutProxy(true, false);
        loadingLayout.setPullLabel("下拉刷新");
        loadingLayout.setRefreshingLabel("正在刷新中...");
        loadingLayout.setReleaseLabel("释放即可刷新");

        loadingLayout = mListView.getLoadingLayoutProxy(false, true);
        loadingLayout.setPullLabel("上拉加载更多");
        loadingLayout.setRefreshingLabel("拼命加载中...");
        loadingLayout.setReleaseLabel("释放即可加载更多");
    }


    @Override
    public void setListener() {
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                String label = StringUtils.getDateTime();
                refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + label);
                // A pull-down always restarts at page 1, so the success handler replaces the list
                // instead of appending.
                mPage = 1;

                query(mCityId);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
                // Pulling up from page 2 requests page 3; if that request fails, the handlers
                // below set mPage back to 2 so the next pull-up asks for page 3 again.
                mPage++;

                query(mCityId);
            }
        });
    }

    private void query(String cityId) {
        // The indicator started here is stopped on every path: the success handler, the failure
        // branches, the error listener, or token() when the token is refreshed.
        startLoading();
        // token and token_id are read fresh on each call, so a retry issued from token() sends the
        // values it has just stored.
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        String url = AppInterface.event2List();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id",token_id);
        params.put("token",token);
        params.put("city_id", cityId);
        params.put("cat", "0");
        params.put("page", "" + mPage);
        Type type = new TypeToken<BaseResponse<ActivitiesToken>>() {
        }.getType();
        mQueryRequest = SethVolleyUtils.post(url, params, type, new Response.Listener<BaseResponse<ActivitiesToken>>() {
            @Override
            public void onResponse(BaseResponse<ActivitiesToken> activitiesTokenBaseResponse) {
                if (activitiesTokenBaseResponse.isSuccessed()) {
                    Message message = new Message();
                    // The list is handed to mHandler with what set to ACTIVITIES_SUCCESS; that
                    // callback clears or appends and decides whether the empty placeholder is
                    // shown.
                    message.obj = activitiesTokenBaseResponse.getData().getList();
                    message.what = ACTIVITIES_SUCCESS;
                    mHandler.sendMessage(message);
                } else {
                    // These three return codes are handled as token rejections: loading is not
                    // ended here, because token() either repeats the query or ends loading itself.
                    if (activitiesTokenBaseResponse.getRet_code().equals("40013")||
                            activitiesTokenBaseResponse.getRet_code().equals("40010")||
                            activitiesTokenBaseResponse.getRet_code().equals("40011")){
                        token();
                    }else {
                        Utils.showToast(activitiesTokenBaseResponse.getRet_message());
                        // mPage is only decremented above 1, so a failed first page leaves it at
                        // 1.
                        if (mPage > 1) {
                            mPage--;
                        }
                        mListView.onRefreshComplete();
                        endLoading();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (mPage > 1) {
                    mPage--;
                }
                endLoading();
                mListView.onRefreshComplete();
            }
        }, false);
    }

    /**
     * The callback handles only ACTIVITIES_SUCCESS; returning false lets the Handler's own
     * handleMessage run afterwards, as the Android Handler contract specifies.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case ACTIVITIES_SUCCESS: {
                    // Page 1 replaces the items, and later pages are added after the existing
                    // ones.
                    if (mPage == 1) {
                        mHotList.clear();
                    }

                    List<Hot> hotList = new ArrayList<Hot>();
                    hotList = (List<Hot>) message.obj;
                    mHotList.addAll(hotList);

                    // If the merged list is empty, for example when page 1 returns no items, the
                    // ll_no placeholder is shown and the list is hidden.
                    if (mHotList != null && mHotList.size() != 0) {
                        mLlUse.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                        mActivitiesAdapter.notifyDataSetChanged();
                    } else {
                        mLlUse.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                    }
                    endLoading();
                    mListView.onRefreshComplete();
                    break;
                }
            }
            return false;
        }
    });

    /**
     * Requests a new token from the pubInit endpoint using a timestamp, a signature, the client
     * version, the device id and the login passport. On success it stores the token and repeats
     * query for the current city and page.
     */
    public void token(){
        String timespan = CommonUtil.getStamp(); //时间戳
        String sign = CommonUtil.getSign(); //签名
        String clientVer = DeviceUtils.getVersionName(getContext());   // 客户端版本
        String deviceImei = DeviceUtils.getDeviceID(getContext());  	  //设备号
        String passort = mConfig.getPassort();// 登录凭证

        Map<String, String> params = CommonUtil.getParams();
        params.put("stamp", timespan);
        params.put("sign", sign);
        params.put("client_ver", clientVer);
        params.put("device_imei", deviceImei);
        params.put("device_os", AppInterface.DEVICE_OS);
        // If no login passport is stored, the fixed AppInterface.MEMBER_PASSPORT value is sent in
        // its place.
        if (Utils.isNotNull(passort)) {
            params.put("member_passport", passort);
        }else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }

        String url = AppInterface.pubInit();
        Type type = new TypeToken<BaseResponse<RToken>>() {
        }.getType();
        SethVolleyUtils.post(url, params, type, new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> rTokenBaseResponse) {
                if (rTokenBaseResponse.isSuccessed()){
                    // Both token and token_id are saved in AppConfig before query is called again,
                    // because query reads them from there.
                    mConfig.setToken(rTokenBaseResponse.getData().getToken().getToken());
                    mConfig.setToken_id(rTokenBaseResponse.getData().getToken().getToken_id());

                    query(mCityId);
                }else {
                    // Only this exact message retries the query after a 1000 ms delay through
                    // mHandler; any other failure stops the loading indicators.
                    if (rTokenBaseResponse.getRet_message().equals("sign错误")) {
                        //延时一秒后重新查询
                        try {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    query(mCityId);
                                }
                            }, 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        endLoading();
                        mListView.onRefreshComplete();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                endLoading();
                mListView.onRefreshComplete();
            }
        });
    }


}
