/*
 * Shows the movies now playing in the chosen city as a pull-to-refresh, paged list, topped by an
 * auto-scrolling banner header whose taps open web pages, run an account check, or fetch CcbParam
 * and open MainWebActivity. Each network call, made through SethVolleyUtils, hands its outcome to
 * mHandler as a Message, and the handler does the UI work and ends the list's refresh after every
 * message. mCityId, mPage, mHotList and mPubList are the shared state. A city event, or a stored
 * city found in initData, resets the page to 1 and reloads both banners and movies. Ret codes
 * 40013, 40010 and 40011 send control to token(), which stores a new token and, for banner and
 * movie requests, sends the request again.
 */
package com.ralrilia.filmfly.film.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ccb.companybank.MainWebActivity;
import com.ccb.companybank.constant.HostAddress;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.ILoadingLayout;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshListView;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragmentEventBus;
import com.ralrilia.filmfly.base.adapter.ImagePagerAdapter;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.NetworkUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.base.widget.BannerUtils;
import com.ralrilia.filmfly.base.widget.autoviewpager.AutoScrollViewPager;
import com.ralrilia.filmfly.base.widget.autoviewpager.CirclePageIndicator;
import com.ralrilia.filmfly.film.adapter.HotMovieAdapter;
import com.ralrilia.filmfly.film.entity.CcbParam;
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.film.entity.PubBanner;
import com.ralrilia.filmfly.film.entity.PubBannerToken;
import com.ralrilia.filmfly.main.entity.City;
import com.ralrilia.filmfly.my.activity.LoginFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 热映电影
 */


public class HotMovieFragment extends BaseQFragmentEventBus {
    /**
     * Set in initComponent; initData and setListener both use it, so initComponent must run before
     * either of them.
     */
    private PullToRefreshListView mXListView;
    private HotMovieAdapter mHotAdapter;
    private List<Movie> mHotList;
    private AppConfig mConfig;
    /**
     * Page number sent with each movie-list request. Pull-down resets it to 1 and pull-up adds
     * one. A failed page request takes it back by one, but never below 1.
     */
    private int mPage = 1;
    private String mPassPort;
    /**
     * City whose banners and movies are loaded. It comes from the "city" preferences in initData
     * or from a city event, and is reused by refreshes and token retries.
     */
    private String mCityId;
    private List<PubBanner> banner = new ArrayList<>();
    private RelativeLayout rl_banner;
    private ViewPager advPager;
    private ImageView iv_pager;
    private ViewGroup group;
    private BannerUtils bu;
    /**
     * Banners shown in the header pager. Created in initData, emptied on each successful banner
     * load, then filled again by initBanner.
     */
    List<PubBanner> mPubList;
    private View mView;
    private AutoScrollViewPager mAutoViewPager;
    private CirclePageIndicator mCIndicator;
    private FrameLayout mLayout;
    /**
     * Holds the last CcbParam response, whose url and parameters are copied into HostAddress
     * before MainWebActivity starts.
     */
    private CcbParam ccbParam;

    /**
     * These what-codes, like the constants below, select branches in mHandler. The movie list uses
     * the literal 12 instead.
     */
    private final int POP_SUCCESS = 4;
    private final int POP_FAIL = 5;
    /**
     * 广告获取成功
     */
    private final int BANNER_SUCCESS = 0;
    /**
     * 广告获取失败
     */
    private final int BANNER_FAIL = 1;
    /**
     * 广告获取异常
     */
    private final int BANNER_ERROR = 2;
    /**
     * 获取建行参数成功
     */
    private final int CCBPARAM_GET_SUCCESS = 6;
    /**
     * 获取建行参数失败
     */
    private final int CCBPARAM_GET_ERROR = 7;
    /**
     * 获取建行参数
     */
    private final int CCBPARAM_GET_REQUEST = 8;
    /**
     * 检查电子会员请求
     */
    private final int CHECKEACCOUNT_GET_REQUEST = 9;
    /**
     * 检查电子会员请求异常
     */
    private final int CHECKEACCOUNT_GET_REEOR = 10;
    /**
     * 检查电子会员请求成功
     */
    private final int CHECKEACCOUNT_GET_SUCCESS = 11;

    private int mBannerNum = 0;
    /**
     * Always attaches an empty Bundle, so the fragment has a non-null arguments object.
     */
    public static BaseFragment newInstance() {
        BaseFragment f = new HotMovieFragment();
        f.setArguments(new Bundle());
        return f;
    }
    /**
     * Posts a popup request for the current city. On success the POP_SUCCESS case only reloads the
     * banners and does not read the list put into msg.obj. Network errors are ignored.
     */
    public void getWindowData() {
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("city_id", mCityId);
        mQueryRequest = SethVolleyUtils.post(AppInterface.pubPopup(), params, new TypeToken<BaseResponse<PubBannerToken>>() {
            }.getType(), new Response.Listener<BaseResponse<PubBannerToken>>() {

                @Override
                public void onResponse(BaseResponse<PubBannerToken> responseInfo) {
                    if (responseInfo.isSuccessed()) {
                        Message msg = new Message();
                        msg.obj = responseInfo.getData().getList();
                        msg.what = POP_SUCCESS;
                        mHandler.sendMessage(msg);
                    } else if (responseInfo.getRet_code().equals("40013") || responseInfo.getRet_code().equals("40010")
                            || (responseInfo.getRet_code().equals("40011"))) {
                        // For the POP_FAIL type, token() stores the new token but sends no request
                        // again.
                        token(POP_FAIL);
                    } else {
                        Utils.showToast(responseInfo.getRet_message());
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, false);
    }

    /**
     * The bundle may carry a "city", a "video_paly_type", or both. Any exception, such as a
     * missing bundle, is caught and printed, so one bad event is dropped without affecting later
     * ones.
     */
    @Override
    public void onEventMainThread(EventMsg eventMsg) {
        try {
            Bundle bundle = eventMsg.data;
            City city = (City) bundle.get("city");
            String video_paly_type = bundle.getString("video_paly_type");
            // A new city clears the shown movies and starts again at page 1. The cache is cleared
            // first so that the next two posts fetch fresh data rather than cached data.
            if (city != null) {
                if(mHotList!=null){
                    mHotList.clear();
                }
                mPage = 1;
                mCityId = city.getId();
                mBannerNum = 0;
                if (NetworkUtils.isNetworkAvailable(getContext())) {
                    clearCache();
                    queryBanner(mCityId);
                    query(mCityId);
                } else {
                    Utils.showToast("请检查网络");
                }
            }
            // Only the value "1" opens a detail page, for the "movie_id" carried in the same
            // bundle.
            if (Utils.isNotNull(video_paly_type)) {
                if (video_paly_type.equals("1")) {
                    String mid = bundle.getString("movie_id");
                    startFragment(HotMovieDetailFragment.newInstance(mid));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * 获取data
	 * 设置界面data,刷新UI
	 */

    Handler mHandler = new Handler(new Handler.Callback() {

        // The handler is bound to the looper of the thread that builds the fragment, and all view
        // changes happen here. Every case breaks out of the switch rather than returning, so
        // mXListView.onRefreshComplete runs after every message, including ignored codes.
        // Returning false lets the Handler's own handleMessage run as well.
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // mPubList is cleared before initBanner appends to it, so each load replaces the
                // banners instead of adding to them. The cache is then cleared and the page reset
                // to 1.
                case BANNER_SUCCESS:
                    /**广告**/
                    mPubList.clear();
                    endLoading();
                    List<PubBanner> pubBannerList = (List<PubBanner>) msg.obj;
                    initBanner(pubBannerList);
                    clearCache();
                    mPage = 1;
                    break;
                case BANNER_FAIL:
                    /**广告**/
                    Utils.showToast((String) msg.obj);
                    endLoading();
                    break;
                // No work beyond the refresh end below, because the banner error listener already
                // calls endLoading.
                case BANNER_ERROR:
                    /**广告**/
                    break;
                // A successful popup request leads only to a banner reload for mCityId.
                case POP_SUCCESS:
                    queryBanner(mCityId);
                    break;
                case POP_FAIL:
                    break;
                case CCBPARAM_GET_REQUEST:
                    getCcbBankUrl();
                    break;
                // The url and parameters are written into the static HostAddress fields before
                // MainWebActivity is started, so they are already set when that activity starts.
                case CCBPARAM_GET_SUCCESS:
                    endLoading();
                    ccbParam = (CcbParam) msg.obj;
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
                case CHECKEACCOUNT_GET_REQUEST:
                    PubBanner pubBanner = (PubBanner) msg.obj;
                    checkEAccount(pubBanner);
                    break;
                // When the account check fails, the banner's own page is opened anyway.
                case CHECKEACCOUNT_GET_REEOR:
                    PubBanner pubBanner1 = (PubBanner) msg.obj;
                    CommonUtil.HtmlTo(HotMovieFragment.this, pubBanner1);
                    break;
                case CHECKEACCOUNT_GET_SUCCESS:
                    PubBanner pubBanner2 = (PubBanner) msg.obj;
                    // result 1 opens the banner's page. Any other value goes on to the CcbParam
                    // request, which itself sends the user to login if there is no filmfly id.
                    if (pubBanner2.getResult() == 1) {//能
                        CommonUtil.HtmlTo(HotMovieFragment.this, pubBanner2);
                    } else {//不能
                        mHandler.sendEmptyMessage(CCBPARAM_GET_REQUEST);
                    }
                    break;
                // Movie page result. Page 1 replaces the list and later pages append to it. For
                // example, a pull-up that loads page 2 keeps the page-1 rows and adds the new
                // ones, and an empty page leaves the list unchanged.
                case 12:
                    if (mPage == 1) {
                        mHotList.clear();
                    }
                    List<Movie> list = (List<Movie>) msg.obj;
                    ArrayList<Movie> movieList = new ArrayList<Movie>(list);
                    if (movieList != null && movieList.size() > 0) {
                        mHotList.addAll(movieList);
                    }

                    mHotAdapter.notifyDataSetChanged();
                    endLoading();
                    break;

                default:
                    break;
            }

            mXListView.onRefreshComplete();
            return false;
        }
    });

    /**
     * Drops the cached Volley entries for the banner and now-playing URLs so the next posts hit
     * the network. Nothing is cleared when the network is down, so the cached data stays
     * available.
     */
    public void clearCache() {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            SethVolleyUtils.clearCache(AppInterface.pubBanner());
            SethVolleyUtils.clearCache(AppInterface.moviePlaying());
        }

    }

    @Override
    public void initComponent() {
        mXListView = (PullToRefreshListView) getView().findViewById(R.id.hot_cinema_listview);

    }

    /**
     * The pull-down proxy (start) and pull-up proxy (end) get separate labels. The pull-up loading
     * drawable is set to transparent.
     */
    private void setPullToRefreshLable() {

        ILoadingLayout startLabels = mXListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setLoadingDrawable(getContext().getResources().getDrawable(R.drawable.default_ptr_flip));// 刷新时
        startLabels.setRefreshingLabel("正在刷新中...");// 刷新时的提示
        startLabels.setReleaseLabel("释放即可刷新");// 下拉到一定程度，提示执行刷新的操作

        // 设置上拉刷新文本

        ILoadingLayout endLabels = mXListView.getLoadingLayoutProxy(false, true);
        endLabels.setLoadingDrawable(getContext().getResources().getDrawable(android.R.color.transparent));
        endLabels.setPullLabel("松开加载更多");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("加载中...");// 刷新时
        endLabels.setReleaseLabel("释放即可加载更多");// 上拉到一定程度，提示执行加载的操作

    }

    /**
     * Builds the lists before the adapter and banner header that share them, then loads data only
     * if a city was stored earlier.
     */
    @Override
    public void initData() {
        mConfig = AppConfig.getAppConfig(getContext());
        mHotList = new ArrayList<Movie>();
        mPubList = new ArrayList<>();

        // BOTH enables pull-down to refresh and pull-up to load the next page. Both are handled in
        // setListener.
        mXListView.setMode(PullToRefreshBase.Mode.BOTH);
        setPullToRefreshLable();
        mView = View.inflate(getContext(), R.layout.ad_foot, null);
        mAutoViewPager = (AutoScrollViewPager) mView.findViewById(R.id.viewpager);
        mLayout = (FrameLayout) mView.findViewById(R.id.fragment);
        mCIndicator = (CirclePageIndicator) mView.findViewById(R.id.indicator);
        // The banner layout is added as the list's header view, so the banners scroll with the
        // movie rows.
        mXListView.getRefreshableView().addHeaderView(mView, null, true);
        mHotAdapter = new HotMovieAdapter(this,mHotList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter puts the row index in the view's tag. Only taps on frame_layout for
                // a movie whose has_video_cover is "1" open VideoActivity, passing the movie and
                // type 1.
                int index_ = (Integer) v.getTag();
                if (v.getId() == R.id.frame_layout) {
                    if(mHotList.get(index_).getHas_video_cover().equals("1")){
                        Intent intent = new Intent(getContext(), VideoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("movie", (Serializable) mHotList.get(index_));
                        bundle.putInt("type", 1);
                        intent.putExtra("bundle", bundle);
                        startActivity(intent);
                    }

                }
            }
        });

        mXListView.setAdapter(mHotAdapter);


        // The stored city id defaults to "0". It is used only when a city name is also stored, and
        // nothing loads otherwise.
        SharedPreferences preferences = this.getActivity().getSharedPreferences("city", Context.MODE_PRIVATE);
        String hotCity = preferences.getString("id", "0");
        String cityName = preferences.getString("cityName", "");
        preferences.getString("letter", "");
        if (!Utils.isNull(cityName)) {
            mCityId = hotCity;
            mBannerNum = 0;
            mPage = 1;
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                clearCache();
                queryBanner(mCityId);
                query(mCityId);
            } else {
                Utils.showToast("请检查网络");
            }

        }


    }

    public void initBanners() {

        rl_banner = (RelativeLayout) mView.findViewById(R.id.relativeLayout1);
        LinearLayout.LayoutParams lin = (LinearLayout.LayoutParams) rl_banner.getLayoutParams();
        // Height is a third of the screen width, with integer division done first. For example, a
        // width of 1080 gives 1080 / 9 * 3 = 360, and 1085 also gives 360.
        lin.height = DeviceUtils.getScreenWidth(getActivity()) / 9 * 3;
        rl_banner.setLayoutParams(lin);

        advPager = (ViewPager) mView.findViewById(R.id.adv_pager);
        iv_pager = (ImageView) mView.findViewById(R.id.iv_pager);
        group = (ViewGroup) mView.findViewById(R.id.viewGroup);
        bu = new BannerUtils(this, group, advPager, iv_pager, rl_banner);

    }

    /**
     * Loading starts here and ends in mHandler or the error listener. The response's list goes to
     * BANNER_SUCCESS and its message to BANNER_FAIL.
     */
    public void queryBanner(String cityId) {
        startLoading();

        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("city_id", cityId);
        // This extra "ccb1" flag is sent with every banner request, next to the token and city.
        params.put("ccb1","1");

        mQueryRequest = SethVolleyUtils.post(AppInterface.pubBanner(), params, new TypeToken<BaseResponse<PubBannerToken>>() {
            }.getType(), new Response.Listener<BaseResponse<PubBannerToken>>() {

                @Override
                public void onResponse(BaseResponse<PubBannerToken> responseInfo) {
                    if (responseInfo.isSuccessed()) {
                        Message msg = new Message();
                        msg.obj = responseInfo.getData().getList();
                        msg.what = BANNER_SUCCESS;
                        mHandler.sendMessage(msg);
                    } else if (responseInfo.getRet_code().equals("40013") || responseInfo.getRet_code().equals("40010")
                            || (responseInfo.getRet_code().equals("40011"))) {
                        // Token failure: token(BANNER_FAIL) stores a new token and then calls
                        // queryBanner again.
                        token(BANNER_FAIL);
                    } else {
                        Message msg = new Message();
                        msg.obj = responseInfo.getRet_message();
                        msg.what = BANNER_FAIL;
                        mHandler.sendMessage(msg);
                    }

                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // BANNER_ERROR is handled only so that the list's refresh ends. Loading is
                    // stopped here directly.
                    mHandler.sendEmptyMessage(BANNER_ERROR);
                    endLoading();

                }
            }, false);
    }

    @Override
    public void setListener() {

        // Both directions clear the cache before querying, so every pull reaches the server. Only
        // mPage differs between them.
        mXListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = StringUtils.getDateTime();
                refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + label);
                mPage = 1;
                clearCache();
                query(mCityId);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = "";
                refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel(label);
                // The page is raised before the request. Success and Error take it back on
                // failure, so a failed pull-up for page 3 leaves mPage at 2.
                mPage++;
                clearCache();
                query(mCityId);

            }
        });
    }

    /**
     * Posts the now-playing request for mPage. Success and Error route the reply into mHandler, or
     * into a token refresh that calls query again.
     */
    public void query(String cityId) {
        startLoading();

        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("city_id", cityId);
        params.put("page", mPage + "");

        mQueryRequest = SethVolleyUtils.post(AppInterface.moviePlaying(), params, new TypeToken<BaseResponse<RToken>>() {
            }.getType(), new Success(), new Error(), false);
    }

    /**
     * The header frame is hidden when there are no banners. With one banner the indicator is
     * hidden too, because there is nothing to page between.
     */
    public void initViewPage() {
        if (this.mPubList.size() != 0) {
            mLayout.setVisibility(View.VISIBLE);
            mAutoViewPager.setAdapter(new ImagePagerAdapter(getActivity(), mPubList));
            if (mPubList.size() <= 1) {
                mCIndicator.setVisibility(View.GONE);
            } else {
                mCIndicator.setVisibility(View.VISIBLE);
            }
            int size = 0;
            mCIndicator.setViewPager(mAutoViewPager);
            mAutoViewPager.setInterval(4000);
            mAutoViewPager.setOffscreenPageLimit(2);
            // In the setCurrentItem call below, Integer.MAX_VALUE / 2 is 1073741823. With 2
            // banners the remainder is 1, giving item 1073741822. With 3 banners the remainder is
            // 0, giving item 1073741823. The non-zero size is guaranteed by the check at the top.
            mAutoViewPager.startAutoScroll();
            // start in the middle of the virtual page range, aligned to the first banner
            mAutoViewPager.setCurrentItem(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % (mPubList != null ? mPubList.size() : size));
            mAutoViewPager.setOnPageClickListener(new AutoScrollViewPager.OnPageClickListener() {
                @Override
                public void onPageClick(AutoScrollViewPager page, int currentItem) {
                    // A "ccb1" page takes priority over the flag. A "ccbEAcc" flag, compared
                    // case-insensitively, needs a logged-in filmfly id first. Every other banner
                    // opens through CommonUtil.HtmlTo.
                    if("ccb1".equals(mPubList.get(currentItem).getPage())){
                        mHandler.sendEmptyMessage(CCBPARAM_GET_REQUEST);
                    } else if ("ccbEAcc".equalsIgnoreCase(mPubList.get(currentItem).getFlag())) {
                        if (TextUtils.isEmpty(mConfig.getFilmfly_id())) {
                            startFragmentForResult(LoginFragment.newInstance(), 2002);
                        } else {
                            Message msg = new Message();
                            msg.what = CHECKEACCOUNT_GET_REQUEST;
                            msg.obj = mPubList.get(currentItem);
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        CommonUtil.HtmlTo(HotMovieFragment.this, mPubList.get(currentItem));
                    }
                }
            });
        } else {
            mLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the other requests, the parameters here hold only filmflyId, without the token
     * fields. Without an id, login opens with request code 2002 and no request is sent.
     */
    private void getCcbBankUrl() {
        Map<String, String> params = new HashMap<String, String>();
        String filmflyId = mConfig.getFilmfly_id();
        if (TextUtils.isEmpty(filmflyId)) {
            startFragmentForResult(LoginFragment.newInstance(), 2002);
        } else {
            startLoading();
            params.put("filmflyId", filmflyId);
            // Both a failed response and a network error map to CCBPARAM_GET_ERROR, which ends
            // loading and shows a toast.
            mQueryRequest = SethVolleyUtils.post(AppInterface.getCCBUrl(), params, new TypeToken<BaseResponse<CcbParam>>() {
            }.getType(), new Response.Listener<BaseResponse<CcbParam>>() {

                @Override
                public void onResponse(BaseResponse<CcbParam> responseInfo) {
                    if (responseInfo.isSuccessed()) {
                        Message msg = new Message();
                        msg.obj = responseInfo.getData();
                        msg.what = CCBPARAM_GET_SUCCESS;
                        mHandler.sendMessage(msg);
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
     * Sends the stored mobile and token. The returned result is copied into the tapped banner, so
     * the CHECKEACCOUNT_GET_SUCCESS case can decide from the banner alone.
     */
    public void checkEAccount(final PubBanner pubBanner) {
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("mobile", mConfig.getMobile());
        mQueryRequest = SethVolleyUtils.post(AppInterface.checkEAccount(), params, new TypeToken<BaseResponse<PubBanner>>() {
            }.getType(), new Response.Listener<BaseResponse<PubBanner>>() {

                @Override
                public void onResponse(BaseResponse<PubBanner> responseInfo) {
                    if (responseInfo.isSuccessed()) {
                        Message msg = new Message();
                        pubBanner.setResult(responseInfo.getData().getResult());
                        msg.obj = pubBanner;
                        msg.what = CHECKEACCOUNT_GET_SUCCESS;
                        mHandler.sendMessage(msg);
                    } else if (responseInfo.getRet_code().equals("40013") || responseInfo.getRet_code().equals("40010")
                            || (responseInfo.getRet_code().equals("40011"))) {
                        // For the POP_FAIL type, token() stores the new token but does not repeat
                        // this check.
                        token(POP_FAIL);
                    } else {
                        Utils.showToast(responseInfo.getRet_message());
                        // Any other failure shows the server message, then opens the banner's page
                        // through CHECKEACCOUNT_GET_REEOR.
                        Message msg = new Message();
                        msg.obj = pubBanner;
                        msg.what = CHECKEACCOUNT_GET_REEOR;
                        mHandler.sendMessage(msg);
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network error also falls back to opening the banner's page.
                    Message msg = new Message();
                    msg.obj = pubBanner;
                    msg.what = CHECKEACCOUNT_GET_REEOR;
                    mHandler.sendMessage(msg);
                }
            }, false);
    }

    /**
     * Copies the list before appending. mPubList is expected to be empty already, because
     * BANNER_SUCCESS clears it before calling this.
     */
    public void initBanner(List<PubBanner> list) {
        List<PubBanner> pubBanners = new ArrayList<>(list);
        mPubList.addAll(pubBanners);
        initViewPage();
    }


    /**
     * Forwards the movie list to case 12. A token failure calls token(2), which calls query again
     * after the new token is stored. Other failures end loading here, outside mHandler.
     */
    class Success implements Response.Listener<BaseResponse<RToken>> {

        @Override
        public void onResponse(BaseResponse<RToken> responseInfo) {
            if (responseInfo.isSuccessed()) {
                Message msg = new Message();
                msg.obj = responseInfo.getData().getList();
                msg.what = 12;
                mHandler.sendMessage(msg);
            } else if (responseInfo.getRet_code().equals("40013") || responseInfo.getRet_code().equals("40010")
                    || (responseInfo.getRet_code().equals("40011"))) {
                token(2);
            } else {
                Utils.showToast(responseInfo.getRet_message());
                // Takes back the pull-up increment so the same page is asked for next time. Page 1
                // stays 1.
                if (mPage > 1) {
                    mPage--;
                }
                endLoading();
                mXListView.onRefreshComplete();
            }

        }

    }

    class Error implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Network failure: mPage is taken back in the same way and the refresh indicator is
            // stopped.
            if (mPage > 1) {
                mPage--;
            }
            endLoading();
            mXListView.onRefreshComplete();
        }

    }

    /**
     * Requests a new token and token_id. The type says which request to send again once it
     * arrives. BANNER_FAIL (1) calls queryBanner, and 2, passed by Success, calls query. Any other
     * type only stores the token.
     */
    public void token(final int type) {

        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String client_ver = DeviceUtils.getVersionName(getContext());
        String device_imei = DeviceUtils.getDeviceID(getContext());
        String passport = mConfig.getPassort();
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("stamp", stamp);
        params.put("sign", sign);
        params.put("client_ver", client_ver);
        params.put("device_imei", device_imei);
        params.put("device_os", AppInterface.DEVICE_OS);
        // When no passport is stored, the fixed AppInterface.MEMBER_PASSPORT is sent instead.
        if (Utils.isNotNull(passport)) {
            params.put("member_passport", passport);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>() {
            }.getType(), new Response.Listener<BaseResponse<RToken>>() {

                @Override
                public void onResponse(BaseResponse<RToken> responseInfo) {
                    // The token is stored in mConfig before the request is sent again, because
                    // queryBanner and query read it from there.
                    if (responseInfo.isSuccessed()) {
                        mConfig.setToken(responseInfo.getData().getToken().getToken());
                        mConfig.setToken_id(responseInfo.getData().getToken().getToken_id());
                        if (type == BANNER_FAIL) {
                            queryBanner(mCityId);
                        } else if (type == 2) {
                            query(mCityId);
                        }

                    } else if (responseInfo.getRet_message().equals("sign错误")) {
                        // When the returned message is "sign错误", the same request is retried after
                        // 1000 ms without storing a token. Any other failure ends the loading.
                        try {

                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    if (type == BANNER_FAIL) {
                                        queryBanner(mCityId);
                                    } else if (type == 2) {
                                        query(mCityId);
                                    }
                                }
                            }, 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Other failures end loading and the refresh without sending the request
                        // again.
                        endLoading();
                        mXListView.onRefreshComplete();
                    }


                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network error ends the spinner and the refresh. The failed banner or movie
                    // request is not sent again.
                    endLoading();
                    mXListView.onRefreshComplete();
                }
            });

    }

    /**
     * Only request code 2000 with result 200 is handled. It opens the detail page for the returned
     * movie_id.
     */
    @Override
    public void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        if (arg0 == 2000 && arg1 == 200) {
            String mid = arg2.getStringExtra("movie_id");
            startFragment(HotMovieDetailFragment.newInstance(mid));
        }
    }

    @Override
    public int getContentViewResource() {
        return R.layout.hot_cinema;
    }

    @Override
    public String getNavTitle() {
        return "";
    }
}
