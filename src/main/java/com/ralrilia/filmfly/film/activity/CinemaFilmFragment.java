/*
 * Shows the cinemas of the chosen city under an auto-scrolling banner, with pull-down refresh,
 * pull-up paging, an area or band filter, a name search dialog and a current-address bar. initData
 * reads the saved city and calls queryBanner. The banner reply goes through mHandler, which always
 * follows it with query for page 1, and the list reply (message 12) fills mCinemaList. Any request
 * that gets a token-error code calls token(type), which stores a fresh token in mConfig and
 * re-runs the request that failed. Event-bus messages and button taps reset the shared mPage,
 * mFilter, mCityId and mCinemaNum before they reload.
 */
package com.ralrilia.filmfly.film.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.ccb.companybank.MainWebActivity;
import com.ccb.companybank.constant.HostAddress;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.ILoadingLayout;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshListView;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.MApp;
import com.ralrilia.filmfly.base.activity.BaseQFragmentEventBus;
import com.ralrilia.filmfly.base.adapter.ImagePagerAdapter;
import com.ralrilia.filmfly.base.dialog.CinemaDialog;
import com.ralrilia.filmfly.base.dialog.CinemaPopupWindow;
import com.ralrilia.filmfly.base.dialog.FullSearchCityDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.NetworkUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.base.widget.CharacterParser;
import com.ralrilia.filmfly.base.widget.ClearEditText;
import com.ralrilia.filmfly.base.widget.autoviewpager.AutoScrollViewPager;
import com.ralrilia.filmfly.base.widget.autoviewpager.CirclePageIndicator;
import com.ralrilia.filmfly.film.adapter.CinemaFilmAdapter;
import com.ralrilia.filmfly.film.entity.BaseCinema;
import com.ralrilia.filmfly.film.entity.CcbParam;
import com.ralrilia.filmfly.film.entity.CinemaToken;
import com.ralrilia.filmfly.film.entity.FilterList;
import com.ralrilia.filmfly.film.entity.PubBanner;
import com.ralrilia.filmfly.film.entity.PubBannerToken;
import com.ralrilia.filmfly.main.CityFragment;
import com.ralrilia.filmfly.main.entity.City;
import com.ralrilia.filmfly.my.activity.LoginFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 影院界面
 *
 */

public class CinemaFilmFragment extends BaseQFragmentEventBus {

    /**
     * List inside the search dialog. It is created again each time the dialog opens, in
     * initViewCinemaDialog.
     */
    private ListView mDialogListView;
    private CinemaFilmAdapter mCinemaAdapter;

    private TextView mCityTextView, mKeyName, mChoiceName, mTvAddr;
    private LinearLayout mLinearLayout, mTop, mLayoutAddr;
    private ImageView mSearchImageView, mChoiceImageView, mIvRefresh;
    private PullToRefreshListView mXListView;

    private View mView;
    private CinemaDialog mDialog;
    private FullSearchCityDialog mSearchDialog;
    private CinemaPopupWindow mPopWindow;

    // 搜索影院对话框
    private CinemaFilmAdapter mSearchAdapter;
    private TextView mCancel;
    private ClearEditText mClear;
    private CharacterParser mParser;

    /**
     * Backing list of mCinemaAdapter. It is created once in initData and then only cleared and
     * refilled, so the adapter keeps the same instance.
     */
    private List<BaseCinema> mCinemaList;
    List<PubBanner> mPubList;
    /**
     * Full cinema list of the city, filled by querySearch through message 13. The search box
     * filters this list locally.
     */
    private List<BaseCinema> mSearchCinema;
    /**
     * Active filter, or null for none. Its param_key picks whether query sends area_id or band_id.
     */
    private FilterList mFilter;
    /**
     * One-based page number sent as "page1". Page 1 replaces the list in the handler; any higher
     * page appends to it.
     */
    private int mPage = 1;

    private AutoScrollViewPager mAutoViewPager;
    private FrameLayout mLayout;
    private CirclePageIndicator mCIndicator;
    private String mAll;
    private String mCityId;
    /**
     * Message ids for mHandler. The list and search replies use the literal ids 12 and 13 instead.
     */
    private final int BANNER_SUCCESS = 0, BANNER_FAIL = 1, CCBPARAM_GET_SUCCESS = 6, CCBPARAM_GET_ERROR = 7,
            CCBPARAM_GET_REQUEST = 8;
    private CcbParam ccbParam;
    private AppConfig mConfig;
    /**
     * Location client shared across the app, taken from MApp in initBaiduLoc. It outlives this
     * fragment, which is why onDestroy unregisters the listener.
     */
    private LocationClient mLocationClient = null;

    /**
     * The arguments bundle is empty, so the fragment reads its city from preferences and events
     * rather than from arguments.
     */
    public static BaseFragment newInstance() {
        BaseFragment fragment = new CinemaFilmFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.cinema_film;
    }

    @Override
    public String getNavTitle() {
        return "影院";
    }

    /**
     * Offline nothing is cleared, so any cached cinemaList() and pubBanner() responses remain.
     * Callers run this before a reload so the next post is not answered from cache.
     */
    public void clearCache(){
        if(NetworkUtils.isNetworkAvailable(getContext())){
            SethVolleyUtils.clearCache(AppInterface.cinemaList());
            SethVolleyUtils.clearCache(AppInterface.pubBanner());
        }
    }

    @Override
    public void onEventMainThread(EventMsg msg) {
        Bundle bundle = msg.data;
        City city = (City) bundle.get("city");
        String cinema_id = bundle.getString("cinema_checked");
        int cityData = bundle.getInt("logout");
        int loginData = bundle.getInt("login_1");

        boolean isYzmPwd = bundle.getBoolean("set_yzm_pwd");
        boolean isThreePwd = bundle.getBoolean("set_three_pwd");
        // A city change drops the filter and paging and reloads the banner, which then chains the
        // list load. Offline, the list is queried directly.
        if (city != null) {
            mCityTextView.setText(city.getName());
            mCityId = city.getId();
            if (mCinemaList != null) {
                mCinemaList.clear();
                mFilter = null;
                mLinearLayout.setVisibility(View.GONE);
                mAll = "";
            }
            mPage = 1;
            clearCache();
            mBannerNum = 0;
            mCinemaNum = 0;
            if(NetworkUtils.isNetworkAvailable(getContext())){
                queryBanner(mCityId);
            }else{
                query(mCityId);
            }
        }
        // Logout, login and either password-set flag only reload the list from page 1. The current
        // city and filter are kept.
        if (cityData == 1 || loginData == 1 || isYzmPwd || isThreePwd) {
            mPage = 1;
            query(mCityId);
        }
        // Every event overwrites mAll; mFilter changes only when the event carries a filter.
        mAll = bundle.getString("cinema_dialog_all");
        FilterList filter = (FilterList) bundle.getSerializable("filter");
        if (filter != null) {
            mFilter = filter;
            clearCache();
            mLinearLayout.setVisibility(View.VISIBLE);
            mCinemaList.clear();
            // Shows the filter name in the bar above the list. The bar's cancel view clears the
            // filter again.
            mKeyName.setText("已筛选 \"" + mFilter.getName() + "\" 的影院 ");
            mPage = 1;
            mCinemaNum = 0;
            query(mCityId);
        }

        // A non-empty "cinema_dialog_all" drops any filter and reloads the banner, which in turn
        // reloads the list. This can undo a filter set by the block above in the same event.
        if (Utils.isNotNull(mAll)) {
            mFilter = null;
            mCinemaList.clear();
            mLinearLayout.setVisibility(View.GONE);
            clearCache();
            mPage = 1;
            mCinemaNum = 0;
            if(NetworkUtils.isNetworkAvailable(getContext())){
               queryBanner(mCityId);
            }else{
               query(mCityId);
            }
        }
        // A checked cinema id only triggers a page-1 reload of the list.
        if (Utils.isNotNull(cinema_id)) {
            bundle.getString("cinema_id");
            mPage = 1;
            query(mCityId);
        }
    }

    @Override
    public void initComponent() {
        mXListView = (PullToRefreshListView) getView().findViewById(R.id.cinema_film_listview);
        mLinearLayout = (LinearLayout) getView().findViewById(R.id.layout);
        mKeyName = (TextView) getView().findViewById(R.id.choice_cinema_name);
        mChoiceName = (TextView) getView().findViewById(R.id.cancel);
        mTvAddr = (TextView) getView().findViewById(R.id.tv_addr);
        mIvRefresh = (ImageView) getView().findViewById(R.id.iv_refresh);
        mSearchImageView = (ImageView) getView().findViewById(R.id.search);
        mChoiceImageView = (ImageView) getView().findViewById(R.id.iv_choice);
        mCityTextView = (TextView) getView().findViewById(R.id.city);
        mTop = (LinearLayout) getView().findViewById(R.id.top);
        mLayoutAddr = (LinearLayout) getView().findViewById(R.id.ll_addr);
    }


    /**
     * The start proxy holds the pull-down refresh labels and the end proxy holds the pull-up
     * load-more labels. The pull-up drawable is made transparent so only text shows.
     */
    private void setPullToRefreshLable() {
        ILoadingLayout startLabels = mXListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新");
        startLabels.setRefreshingLabel("正在刷新中...");
        startLabels.setReleaseLabel("释放即可刷新");
        ILoadingLayout endLabels = mXListView.getLoadingLayoutProxy(false, true);
        endLabels.setLoadingDrawable(getContext().getResources().getDrawable(android.R.color.transparent));
        endLabels.setPullLabel("上拉加载更多");
        endLabels.setRefreshingLabel("拼命加载中...");
        endLabels.setReleaseLabel("释放即可加载更多");
    }


    /**
     * Registers this fragment's listener on the shared client and asks for one fix. The listener
     * stops the client again once an address arrives.
     */
    private void initBaiduLoc() {
        mLocationClient = ((MApp) MApp.getInstance()).getLocationClient();
        mLocationClient.registerLocationListener(locationListener);    //注册监听函数
        CinemaFilmFragment.this.mLocationClient.start();
        CinemaFilmFragment.this.mLocationClient.requestLocation();
    }

    @Override
    public void initData() {
        mConfig = AppConfig.getAppConfig(getContext());
        // BOTH mode enables pull-down refresh and pull-up paging, handled by the
        // OnRefreshListener2 set in setListener.
        mXListView.setMode(PullToRefreshBase.Mode.BOTH);
        setPullToRefreshLable();
        initBaiduLoc();

        mCinemaList = new ArrayList<BaseCinema>();
        mPubList = new ArrayList<PubBanner>();

        // The banner view is added as a list header before the adapter is set. Because of it, item
        // positions in the list click handler are offset.
        mView = View.inflate(getContext(), R.layout.ad_foot, null);
        mAutoViewPager = (AutoScrollViewPager) mView.findViewById(R.id.viewpager);
        mLayout = (FrameLayout) mView.findViewById(R.id.fragment);
        mCIndicator = (CirclePageIndicator) mView.findViewById(R.id.indicator);
        mXListView.getRefreshableView().addHeaderView(mView);

        mSearchCinema = new ArrayList<BaseCinema>();
        mCinemaAdapter = new CinemaFilmAdapter(this, mCinemaList);
        mXListView.setAdapter(mCinemaAdapter);
        //调起当前城市
        SharedPreferences sp = getActivity().getSharedPreferences("city", Context.MODE_PRIVATE);
        // This local mCityId shadows the field. The default "0" is never copied to the field
        // unless a city name was saved as well.
        String mCityId = sp.getString("id", "0");
        String cityName = sp.getString("cityName", "");
        sp.getString("letter", "");
        // Coordinates default to 0. query and querySearch send lat and lng only when lat is above
        // 0.
        lng = sp.getFloat("lng", 0);
        lat = sp.getFloat("lat", 0);
        // Without a saved city name nothing is loaded here, and the list stays empty until a city
        // event arrives.
        if (!Utils.isNull(cityName)) {
            mCityTextView.setText(cityName);
            this.mCityId = mCityId;
            clearCache();
            mBannerNum = 0;
            mCinemaNum = 0;
            if(NetworkUtils.isNetworkAvailable(getContext())){
                queryBanner(this.mCityId);
            }else{
                query(this.mCityId);
            }
        }

    }

    /**
     * Posts the banner request for the city. The listeners never touch views directly: they post
     * BANNER_SUCCESS or BANNER_FAIL to mHandler, and both cases then load the cinema list.
     */
    public void queryBanner(String city_id) {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("city_id", city_id);
        // Sends the fixed flag ccb1=1 with the banner request.
        params.put("ccb1", "1");
        mQueryRequest = SethVolleyUtils.post(AppInterface.pubBanner(), params, new TypeToken<BaseResponse<PubBannerToken>>() {
        }.getType(), new Response.Listener<BaseResponse<PubBannerToken>>() {
            @Override
            public void onResponse(BaseResponse<PubBannerToken> response) {
                if (response.isSuccessed()) {
                    Message message = new Message();
                    message.obj = response.getData().getList();
                    message.what = BANNER_SUCCESS;
                    mHandler.sendMessage(message);
                } else if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010")
                        || response.getRet_code().equals("40011")) {
                    token(1);
                } else {
                    Message message = new Message();
                    message.obj = response.getRet_message();
                    message.what = BANNER_FAIL;
                    mHandler.sendMessage(message);
                }
                endLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error still posts BANNER_FAIL, so the list loads even when the banner
                // cannot.
                mHandler.sendEmptyMessage(BANNER_FAIL);
                endLoading();
            }
        }, false);
    }

    private float mLastY;
    private float mStartY;
    private float mLastDeltaY;

    @Override
    public void setListener() {
        // Tapping the address bar restarts the client for a new fix, because onReceiveLocation
        // stops it after each address.
        mLayoutAddr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLocationClient.start();
                mLocationClient.requestLocation();
            }
        });
        //点击左上角城市
        mCityTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFragment(CityFragment.newInstance());
            }
        });
        // The address bar is hidden while the list moves by touch or fling and shown again when
        // scrolling stops.
        mXListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        mLayoutAddr.setVisibility(View.VISIBLE);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        mLayoutAddr.setVisibility(View.GONE);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mLayoutAddr.setVisibility(View.GONE);
                        break;
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        //筛选按钮
        mChoiceImageView.setOnClickListener(new View.OnClickListener() {
            // While the dialog is showing, a tap only resets the icon and does not dismiss the
            // dialog. Otherwise a new CinemaDialog is built on each opening.
            @Override
            public void onClick(View view) {
                if (mDialog != null && mDialog.isShowing()) {
                    mChoiceImageView.setImageResource(R.drawable.top_unchoice);
                } else {
                    mChoiceImageView.setImageResource(R.drawable.top_choice);
                    mDialog = new CinemaDialog(CinemaFilmFragment.this, mChoiceImageView);
                    mDialog.show();
                }
            }
        });
        //点击影院搜索
        mSearchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts loading the city's full cinema list before the dialog exists. The reply
                // only fills mSearchCinema, so typing shows matches once it has arrived.
                querySearch();
                mSearchDialog = new FullSearchCityDialog(getContext());
                View view = View.inflate(getContext(), R.layout.cinema_full_dilaog, null);
                mSearchDialog.setContentView(view);
                mSearchDialog.show();
                initViewCinemaDialog(view);
            }
        });

        mXListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                String label = StringUtils.getDateTime();
                refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:"
                        + label);
                // A pull-down restarts at page 1 and resets the token-retry counter, so a token
                // error here may trigger a refresh again.
                mPage = 1;
                mCinemaNum = 0;
                clearCache();
                query(mCityId);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
                // mPage is raised before the request, and the handler then appends the page. If
                // that request fails, mPage stays raised, so the next pull-up asks for the page
                // after it.
                mCinemaNum=0;
                mPage++;
                clearCache();
                query(mCityId);
            }
        });

        mXListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Subtracts 2 to skip the header rows in front of the cinemas, one of
                        // which is the banner view added in initData. For example, list position 2
                        // opens mCinemaList.get(0).
                        if (mCinemaList.size() != 0) {
                            startFragmentForResult(CinemaFilmDetailFragment.newInstance(mCinemaList.get(position - 2)), 2001);
                        }
                    }
                });

        mChoiceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bar is hidden and the list cleared only when a filter was showing. The
                // page-1 reload below runs either way.
                if(mLinearLayout.getVisibility() == View.VISIBLE){
                    mLinearLayout.setVisibility(View.GONE);
                    mCinemaList.clear();
                    mCinemaAdapter.notifyDataSetChanged();
                }
                mFilter = null;
                clearCache();
                mCinemaNum = 0;
                mPage = 1;
                query(mCityId);
            }
        });
    }

    private int mBannerNum =0;


    /**
     * Builds the same parameters as query except the page, using the active filter, and posts
     * reply 13 to fill the search source. Errors are ignored, and a token error refreshes the
     * token with type 3 and repeats this call.
     */
    public void querySearch() {
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("city_id", mCityId);
        if(lat>0){
            params.put("lat", "" + lat);
            params.put("lng", "" + lng);
        }
        if (mFilter != null) {
            // A param_key other than "area_id" or "band_id" adds neither key, so the request is
            // sent unfiltered.
            if (mFilter.getParam_key().equals("area_id")) {
                params.put("area_id", mFilter.getId());
                params.put("band_id", "");
            } else if (mFilter.getParam_key().equals("band_id")) {
                params.put("band_id", mFilter.getId());
                params.put("area_id", "");
            }
        }
        mQueryRequest = SethVolleyUtils.post(AppInterface.cinemaList1(), params, new TypeToken<BaseResponse<CinemaToken>>() {
        }.getType(), new Response.Listener<BaseResponse<CinemaToken>>() {
            @Override
            public void onResponse(BaseResponse<CinemaToken> response) {
                if (response.isSuccessed()) {
                    Message message = new Message();
                    message.obj = response.getData().getList();
                    message.what = 13;
                    mHandler.sendMessage(message);
                } else if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010")
                        || response.getRet_code().equals("40011")) {
                    token(3);
                } else {
                    Utils.showToast(response.getRet_message());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, false);
    }

    /**
     * Counts token-error replies to query since the last reset. Only the first one starts a
     * refresh, which stops a loop when the refreshed token is rejected again. For example, the
     * first error calls token(2) and sets the count to 1, and if the retry fails the same way the
     * count is already 1, so no second refresh starts.
     */
    private int mCinemaNum=0;

    private float lat;
    private float lng;

    /**
     * Posts one page of cinemas for the city with the current location and filter. A successful
     * reply goes to mHandler as message 12, and every other path ends the loading indicator and
     * the pull-to-refresh state here.
     */
    public void query(final String city_id) {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("city_id", city_id);
        params.put("page1", "" + mPage);
        if(lat>0){
            params.put("lat", "" + lat);
            params.put("lng", "" + lng);
        }
        if (mFilter != null) {
            if (mFilter.getParam_key().equals("area_id")) {
                params.put("area_id", mFilter.getId());
                params.put("band_id", "");
            } else if (mFilter.getParam_key().equals("band_id")) {
                params.put("band_id", mFilter.getId());
                params.put("area_id", "");
            }
        }
        mQueryRequest = SethVolleyUtils.post(AppInterface.cinemaList1(), params, new TypeToken<BaseResponse<CinemaToken>>() {
        }.getType(), new Response.Listener<BaseResponse<CinemaToken>>() {
            @Override
            public void onResponse(BaseResponse<CinemaToken> response) {
                if (response.isSuccessed()) {
                    Message message = new Message();
                    message.obj = response.getData().getList();
                    message.what = 12;
                    mHandler.sendMessage(message);
                } else if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010")
                        || response.getRet_code().equals("40011")) {
                    // mCinemaNum is only reset by user-started reloads, so repeated token failures
                    // after the first stop silently.
                    if(mCinemaNum==0) {
                        token(2);
                    }
                    mCinemaNum++;
                    endLoading();
                    mXListView.onRefreshComplete();
                } else {
                    Utils.showToast(response.getRet_message());
                    mXListView.onRefreshComplete();
                    endLoading();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                endLoading();
                mXListView.onRefreshComplete();
            }
        }, false);

    }

    /**
     * Does nothing but hide the banner frame when the list is empty. The indicator is hidden for a
     * single banner because there is nothing to page between.
     */
    public void initViewPage() {

        if (mPubList.size() != 0) {
            mLayout.setVisibility(View.VISIBLE);
            mAutoViewPager.setAdapter(new ImagePagerAdapter(getActivity(), mPubList));
            if (mPubList.size() <= 1) {
                mCIndicator.setVisibility(View.GONE);
            } else {
                mCIndicator.setVisibility(View.VISIBLE);
            }
            mCIndicator.setViewPager(mAutoViewPager);
            mAutoViewPager.setInterval(4000);
            mAutoViewPager.setOffscreenPageLimit(2);
            mAutoViewPager.startAutoScroll();
            // Starts near the middle of the int range at a multiple of the banner count. For
            // example, with 3 banners, 1073741823 % 3 = 0, so the item is 1073741823, and with 2
            // banners it is 1073741822. The size is never 0 here because of the branch above.
            mAutoViewPager.setCurrentItem(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % (mPubList != null ? mPubList.size() : 0));
            mAutoViewPager.setOnPageClickListener(new AutoScrollViewPager.OnPageClickListener() {
                @Override
                public void onPageClick(AutoScrollViewPager page, int position) {
                    // A banner whose page is "ccb1" requests a URL through the handler. Every
                    // other banner is handed to CommonUtil.HtmlTo.
                    if ("ccb1".equals(mPubList.get(position).getPage())) {
                        mHandler.sendEmptyMessage(CCBPARAM_GET_REQUEST);
                    } else {
                        CommonUtil.HtmlTo(CinemaFilmFragment.this, mPubList.get(position));
                    }

                }
            });
        } else {
            mLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Only result code 1000 from a child fragment reloads the list from page 1. Other results,
        // including the login started with request code 2002, do nothing here.
        if (resultCode == 1000) {
            mPage = 1;
            mCinemaNum=0;
            query(mCityId);
        }
    }

    /**
     * Appends to mPubList, which the BANNER_SUCCESS case clears first, so the banner shows only
     * the latest reply.
     */
    public void initBanner(List<PubBanner> cinemas) {
        List<PubBanner> list = new ArrayList<>(cinemas);
        mPubList.addAll(list);
        initViewPage();
    }

    /**
     * 获取生成建行url地址
     */
    private void getCcbBankUrl() {
        Map<String, String> map = new HashMap<>();
        String filmfly_id = mConfig.getFilmfly_id();
        // With no stored id the user is sent to login, and the request is not repeated after login
        // returns.
        if (TextUtils.isEmpty(filmfly_id)) {
            //未登录
            startFragmentForResult(LoginFragment.newInstance(),2002);
        } else {
            startLoading();
            map.put("filmflyId", filmfly_id);
            // Both a failed reply and a network error post CCBPARAM_GET_ERROR, which ends the
            // loading and shows a toast.
            mQueryRequest = SethVolleyUtils.post(AppInterface.getCCBUrl(), map, new TypeToken<BaseResponse<CcbParam>>() {
            }
                    .getType(), new Response.Listener<BaseResponse<CcbParam>>() {
                @Override
                public void onResponse(BaseResponse<CcbParam> response) {
                    if (response.isSuccessed()) {
                        Message message = new Message();
                        message.obj = response.getData();
                        message.what = CCBPARAM_GET_SUCCESS;
                        mHandler.sendMessage(message);
                    } else {
                        mHandler.sendEmptyMessage(CCBPARAM_GET_ERROR);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mHandler.sendEmptyMessage(CCBPARAM_GET_ERROR);
                }
            });
        }
    }

    /**
     * Requests a new token signed with a stamp and sign, and stores the token and token_id in
     * mConfig. On success, type 1 repeats queryBanner, type 2 repeats query from page 1, and type
     * 3 repeats querySearch.
     */
    public void token(final int type) {
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String app_ver = DeviceUtils.getVersionName(getContext());
        String imei = DeviceUtils.getDeviceID(getContext());
        String passort = mConfig.getPassort();
        Map<String, String> map = CommonUtil.getParams();
        map.put("stamp", stamp);
        map.put("sign", sign);
        map.put("client_ver", app_ver);
        map.put("device_imei", imei);
        map.put("device_os", AppInterface.DEVICE_OS);
        // Uses the stored passport when present and otherwise the fixed
        // AppInterface.MEMBER_PASSPORT.
        if (Utils.isNotNull(passort)) {
            map.put("member_passport", passort);
        } else {
            map.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), map, new TypeToken<BaseResponse<RToken>>() {
        }
                .getType(), new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                if (response.isSuccessed()) {
                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    if (type == 1) {
                        queryBanner(mCityId);
                    } else if (type == 2) {
                        mPage = 1;
                        query(mCityId);
                    }else if (type == 3) {
                        querySearch();
                    }
                }else if(response.getRet_message().equals("sign错误")){
                    try {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(type==1){
                                    queryBanner(mCityId);
                                }else if(type==2){
                                    mPage = 1;
                                    query(mCityId);
                                }
                            }
                        },1000);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    // Any other failure only ends the loading and refresh state, so the original
                    // request is not retried.
                    endLoading();
                    mXListView.onRefreshComplete();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                endLoading();
                mXListView.onRefreshComplete();
            }
        });
    }

    /**
     * Callback-based handler that all network replies post to. It returns false, so the Handler's
     * own handleMessage runs after each message as well.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case BANNER_SUCCESS:
                    mPubList.clear();
                    List<PubBanner> cinemas = (List) msg.obj;
                    initBanner(cinemas);
                    // The cinema list loads after the banner answers, success or failure, so any
                    // banner load is also a list reload from page 1.
                    mPage = 1;
                    query(mCityId);
                    break;
                case BANNER_FAIL:
                    mPage = 1;
                    query(mCityId);
                    break;
                case 12:
                    // Page 1 replaces the list and later pages append, so pull-up paging relies on
                    // mPage having been raised before the query.
                    if (mPage == 1) {
                        mCinemaList.clear();
                    }
                    List<BaseCinema> list = new ArrayList((List) msg.obj);
                    mCinemaList.addAll(list);
                    mCinemaAdapter.notifyDataSetChanged();
                    mXListView.onRefreshComplete();
                    endLoading();
                    break;
                case 13:
                    // The search source is replaced by each result, which already carries the
                    // active filter. filterData searches this list, not mCinemaList.
                    List<BaseCinema> listSearch = new ArrayList((List) msg.obj);
                    mSearchCinema.clear();
                    mSearchCinema.addAll(listSearch);
                    break;
                case CCBPARAM_GET_SUCCESS:
                    endLoading();
                    ccbParam = (CcbParam) msg.obj;
                    // The URL and parameters are written to HostAddress's static fields before
                    // MainWebActivity is started.
                    HostAddress.postUrl = ccbParam.getUrl();
                    HostAddress.params = ccbParam.getCcbParam();
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MainWebActivity.class);
                    startActivity(intent);
                    break;
                case CCBPARAM_GET_ERROR:
                    endLoading();
                    Utils.showToast("访问建行失败，请重试!");
                    break;
                case CCBPARAM_GET_REQUEST:
                    getCcbBankUrl();
                    break;
            }
            return false;
        }
    });

    /**
     * Each opening builds a new adapter over an empty list, so the result list is blank until text
     * is typed.
     */
    public void initViewCinemaDialog(View v) {
        mCancel = (TextView) v.findViewById(R.id.cancel);
        mClear = (ClearEditText) v.findViewById(R.id.edit_city_et);
        mDialogListView = (ListView) v.findViewById(R.id.search_city);
        mParser = CharacterParser.getInstance();
        mSearchAdapter = new CinemaFilmAdapter(this, new ArrayList<BaseCinema>());
        mDialogListView.setAdapter(mSearchAdapter);
        setListenerDialog();
    }

    public void setListenerDialog() {
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses only when the dialog is still showing.
                if (mSearchDialog.isShowing()) {
                    mSearchDialog.dismiss();
                }
            }
        });

        mClear.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filters on every change of the text. Clearing the box gives an empty list rather
                // than all cinemas.
                filterData(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mDialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(mSearchDialog.isShowing()){
                    mSearchDialog.dismiss();
                }
                // Items come from mSearchAdapter, which has no header rows, so the position is
                // used as is.
                BaseCinema cinema = (BaseCinema) mSearchAdapter.getItem(i);
                startFragmentForResult(CinemaFilmDetailFragment.newInstance(cinema), 2001);
            }
        });
    }

    /**
     * Keeps a cinema when the query is a substring of its name or of the string mParser.getSelling
     * returns for that name. The match is case-sensitive, and an empty or null query yields no
     * rows.
     */
    private void filterData(String string) {
        List<BaseCinema> data = new ArrayList<>();
        if (Utils.isNull(string)) {
            data.clear();
        } else {
            data.clear();
            for (BaseCinema bean : mSearchCinema) {
                String cityName = bean.getName();
                if (cityName.indexOf(string.toString()) != -1
                        || mParser.getSelling(cityName).contains(string.toString())) {
                    data.add(bean);
                }
            }
        }
        mSearchAdapter.updateList(data);
    }

    public BDLocationListener locationListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Joins city, district, street and street number with no separators. The client is
            // stopped after the first address, so only one update arrives per request.
            mTvAddr.setText(bdLocation.getAddress().city + bdLocation.getAddress().district + bdLocation.getAddress().street + bdLocation.getAddress().streetNumber);
            mLocationClient.stop();
        }
    };


    @Override
    public void onDestroy() {
        // Stops the shared client and removes this listener so it no longer calls into this
        // fragment's views after destruction.
        mLocationClient.stop();
        mLocationClient.unRegisterLocationListener(locationListener);
        super.onDestroy();
    }
}
