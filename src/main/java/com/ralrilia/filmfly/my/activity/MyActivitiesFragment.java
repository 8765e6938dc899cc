/*
 * Shows a pull-to-refresh list of the activities the user has joined, loaded page by page from the
 * server. initData builds the list and adapter and calls query, which posts the stored token,
 * token_id and page number. A successful reply goes as a message to mHandler, which replaces the
 * list on page 1 or appends to it on later pages, then switches between the list and the empty
 * view. When the server rejects the token with one of three codes, token() requests a new one,
 * stores it in mConfig and calls query again. Pull-down resets mPage to 1, pull-up increments it,
 * and every failure path steps a raised page back and ends the loading indicators.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.ILoadingLayout;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshListView;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.activities.entity.ActivitiesToken;
import com.ralrilia.filmfly.activities.entity.Hot;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.my.adapter.MyActivitiesAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyActivitiesFragment extends BaseQFragment {

    /**
     * Message.what value the query response listener sends to mHandler when a page arrives.
     */
    private static final int ACTIVITIES_SUCCESS = 0;
    private static final int ACTIVITIES_FAIL = 1;
    private PullToRefreshListView mListView;
    /**
     * The same list instance is handed to the adapter, so the handler changes it in place rather
     * than replacing it.
     */
    private List<Hot> mHotList;
    private MyActivitiesAdapter mAdapter;
    private LinearLayout mLlNo;
    /**
     * One-based page number sent to the server. It is raised before a pull-up request and lowered
     * again on failure, but only while above 1, so it never drops below 1.
     */
    private int mPage = 1;
    private AppConfig mConfig;

    /**
     * Builds the fragment with an empty arguments Bundle.
     */
    public static BaseFragment newInstance() {
        BaseFragment fragment = new MyActivitiesFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    public MyActivitiesFragment() {
    }

    @Override
    public int getContentViewResource() {
        return R.layout.my_activities_fragment;
    }

    @Override
    public void initComponent() {
        // Uses getView(), so it must run after the layout has been inflated. ll_no is the view
        // shown instead of the list when there are no entries.
        mLlNo = (LinearLayout) getView().findViewById(R.id.ll_no);
        mListView = (PullToRefreshListView) getView().findViewById(R.id.activities_listview);
    }

    @Override
    public void initData() {
        showNavBar();
        mConfig = AppConfig.getAppConfig(getContext());
        setPullToRefreshLable();
        // BOTH enables the pull-down and pull-up callbacks registered in setListener.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mHotList = new ArrayList<Hot>();
        mAdapter = new MyActivitiesAdapter(this, mHotList);
        mListView.setAdapter(mAdapter);
        // The first load always starts from page 1.
        mPage = 1;
        query();
    }

    @Override
    public void setListener() {
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                String date = StringUtils.getDateTime();
                // Stamps the header with the current time before reloading from the first page.
                refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + date);
                mPage = 1;
                query();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Clears the footer label, then requests the next page; a failed request steps
                // mPage back.
                refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
                mPage++;
                query();
            }
        });
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Sets the pull, refreshing and release texts for the header (pull-down) and footer (pull-up)
     * loading layouts.
     */
    private void setPullToRefreshLable() {
        ILoadingLayout startLabels = mListView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新");
        startLabels.setRefreshingLabel("正在刷新中...");
        startLabels.setReleaseLabel("释放即可刷新");
        ILoadingLayout endLabels = mListView
                .getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载更多");
        endLabels.setRefreshingLabel("拼命加载中...");
        endLabels.setReleaseLabel("释放即可加载更多");
    }

    /**
     * A successful page is posted here, and the list and its visibility are updated from this
     * handler.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ACTIVITIES_SUCCESS:
                    // Page 1 replaces the contents, so a pull-down does not duplicate entries; for
                    // example, a reply for page 3 is appended after pages 1 and 2.
                    if (mPage == 1) {
                        mHotList.clear();
                    }
                    List<Hot> list = (List<Hot>) msg.obj;
                    // The received list is copied into a new ArrayList before it is appended.
                    List<Hot> lists = new ArrayList<Hot>(list);
                    mHotList.addAll(lists);
                    // An empty result on page 1 hides the list and shows ll_no; otherwise the
                    // adapter is told to redraw.
                    if (mHotList == null || mHotList.size() == 0) {
                        mLlNo.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                    } else {
                        mLlNo.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                        mAdapter.notifyDataSetChanged();
                    }
                    // Both the fragment's loading indicator and the pull-to-refresh spinner are
                    // ended once the page is shown.
                    endLoading();
                    mListView.onRefreshComplete();
                    break;
            }
            return false;
        }
    });

    /**
     * Starts the loading indicator and posts the user's token, token_id and current page to the
     * joined-events endpoint, keeping the request in mQueryRequest.
     */
    private void query() {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        // The page number goes as text, for example "2".
        params.put("page", mPage + "");
        mQueryRequest = SethVolleyUtils.post(AppInterface.event2joined(),
                params, new TypeToken<BaseResponse<ActivitiesToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<ActivitiesToken>>() {
                    @Override
                    public void onResponse(BaseResponse<ActivitiesToken> response) {
                        if (response.isSuccessed()) {
                            Message msg = new Message();
                            // Only the list inside the response data is passed on; the handler
                            // casts it back to List<Hot>.
                            msg.obj = response.getData().getList();
                            msg.what = ACTIVITIES_SUCCESS;
                            mHandler.sendMessage(msg);
                        } else if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                            // token rejected: fetch a new one, then query again
                            token();
                        } else {
                            Utils.showToast(response.getRet_message());
                            // A rejected page is rolled back; for example, a failed page 3 returns
                            // mPage to 2, so the next pull-up asks for page 3 again, while page 1
                            // stays 1.
                            if (mPage > 1) {
                                mPage--;
                            }
                            mListView.onRefreshComplete();
                            endLoading();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failure ends the indicators and steps a raised page back, so the
                        // next pull-up asks for the same page again.
                        if (mPage > 1) {
                            mPage--;
                        }
                        endLoading();
                        mListView.onRefreshComplete();
                    }
                }, false);
    }

    /**
     * Requests a fresh token from the init endpoint, signed with a stamp and sign from CommonUtil
     * and identified by app version, device ID and OS.
     */
    public void token() {
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String client_ver = DeviceUtils.getVersionName(getContext());
        String device_imei = DeviceUtils.getDeviceID(getContext());
        String passort = mConfig.getPassort();
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("stamp", stamp);
        params.put("sign", sign);
        params.put("client_ver", client_ver);
        params.put("device_imei", device_imei);
        params.put("device_os", AppInterface.DEVICE_OS);
        // Uses the stored member passport when present, otherwise the default passport from
        // AppInterface.
        if (Utils.isNotNull(passort)) {
            params.put("member_passport", passort);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        // On success the new token and token_id are saved to mConfig before query runs, so the
        // retried request sends them.
        SethVolleyUtils.post(AppInterface.pubInit(), params,
                new TypeToken<BaseResponse<RToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        // Only a successful reply stores the new token and token_id and queries
                        // again; failures end the indicators.
                        if (response.isSuccessed()) {
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            query();
                        } else {
                            // A refused token request shows the server message and rolls back the
                            // page just like a failed query.
                            Utils.showToast(response.getRet_message());
                            if (mPage > 1) {
                                mPage--;
                            }
                            endLoading();
                            mListView.onRefreshComplete();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure here undoes a raised page and stops both indicators,
                        // because the retry query will not run.
                        if (mPage > 1) {
                            mPage--;
                        }
                        endLoading();
                        mListView.onRefreshComplete();
                    }
                }
        );
    }

    @Override
    public String getNavTitle() {
        // Title shown in the navigation bar enabled by showNavBar in initData.
        return "参与的活动";
    }
}
