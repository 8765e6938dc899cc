/*
 * Shows a pinned-section list of upcoming movies for a saved or chosen city, with an
 * auto-scrolling banner pager added as the list header. Requests go out through SethVolleyUtils or
 * FinalHttp, and their callbacks send Messages to mHandler, which then updates the list, the
 * banners and the movie state. A successful banner load chains a page-one movie query. Pull
 * gestures reload page one or fetch the next page, and return codes 40013, 40010 and 40011 make
 * token() fetch a new token and rerun the call chosen by its type. The fields mCityId, mPage,
 * mMovie and mMovieId carry state between these steps, and the counters mBannerNum and mCinemaNum
 * limit how often a token refresh is retried.
 */
package com.ralrilia.filmfly.film.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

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
import com.handmark.pulltorefresh.PullToRefreshPinnedSectionListView;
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
import com.ralrilia.filmfly.base.widget.autoviewpager.AutoScrollViewPager;
import com.ralrilia.filmfly.base.widget.autoviewpager.CirclePageIndicator;
import com.ralrilia.filmfly.film.adapter.WaitingMovieSectionAdapter;
import com.ralrilia.filmfly.film.entity.CcbParam;
import com.ralrilia.filmfly.film.entity.GroupMovie;
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.film.entity.PubBanner;
import com.ralrilia.filmfly.film.entity.PubBannerToken;
import com.ralrilia.filmfly.main.entity.City;
import com.ralrilia.filmfly.my.activity.LoginFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The init hooks and onEventMainThread override methods of BaseQFragmentEventBus, and
 * mQueryRequest, startLoading, endLoading and startFragment come from the base classes, since none
 * of them is declared here.
 */
public class WaitingCinemaFragment extends BaseQFragmentEventBus {

    /**
     * Pull-to-refresh list that works in both directions; its refreshable view also hosts the
     * banner header built in initData.
     */
    private PullToRefreshPinnedSectionListView mSectionListView;
    private WaitingMovieSectionAdapter mSectionAdapter;
    /**
     * Section groups backing the adapter. A page-1 reply replaces the content, and later pages are
     * merged into it by message 12 in mHandler.
     */
    private List<GroupMovie> mGroupMovieList;
    /**
     * City id sent with every banner and movie query. It comes from saved preferences in initData
     * or from a city event.
     */
    private String mCityId;
    /**
     * Page number for the next movie query, starting at 1. Pull-down resets it, pull-up increments
     * it, and several reload paths set it back to 1.
     */
    private int mPage = 1;
    /**
     * Movie of the last clicked list item. FAV_SUCCESS toggles the wish state of whatever this
     * field refers to when the reply arrives.
     */
    private Movie mMovie;
    private AppConfig mConfig;
    /**
     * Kept so that token(3) can resend the favorite request for the same movie after a token
     * refresh.
     */
    private String mMovieId;

    /**
     * Last CcbParam reply; its url and params are copied into HostAddress before MainWebActivity
     * starts.
     */
    private CcbParam ccbParam;
    /**
     * Message what codes handled by mHandler. The movie-list reply uses the literal 12 instead of
     * a named constant.
     */
    private final int FAV_SUCCESS = 0;
    private final int FAV_FAIL = 1;
    private final int BANNER_SUCCESS = 2;
    private final int BANNER_FAIL = 3;
    private final int CCBPARAM_GET_SUCCESS = 6;
    private final int CCBPARAM_GET_ERROR = 7;
    private final int CCBPARAM_GET_REQUEST = 8;
    private final int CHECKEACCOUNT_GET_REQUEST = 9;
    private final int CHECKEACCOUNT_GET_REEOR = 10;
    private final int CHECKEACCOUNT_GET_SUCCESS = 11;
    /**
     * Banner header inflated from ad_foot and added to the list as a header view; the pager, frame
     * and indicator below are its children.
     */
    private View mView;
    private AutoScrollViewPager mAutoViewPager;
    private FrameLayout mLayout;
    private CirclePageIndicator mCIndicator;

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static BaseFragment newInstance() {
        BaseFragment fragment = new WaitingCinemaFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 广告
     */
    List<PubBanner> mPubList;
    private int mBannerNum = 0;//广告刷新次数
    private int mCinemaNum = 0;//刷新次数


    /**
     * Handles event-bus messages. A single event may carry several keys, and each block below acts
     * on its own key independently.
     */
    @Override
    public void onEventMainThread(EventMsg event) {
        final Bundle data = event.data;
        City city = (City) data.get("city");
        String movieChecked = data.getString("movie_checked");
        String videoPlayType = data.getString("video_paly_type");
        // A city change empties the list, restarts at page 1 and resets both retry counters. Only
        // queryBanner is called here because a successful banner reply issues the movie query
        // itself.
        if (city != null) {
            if (mGroupMovieList != null)
                mGroupMovieList.clear();

            mPage = 1;
            mCityId = city.getId();

            clearCache();
            mBannerNum = 0;
            mCinemaNum = 0;
            queryBanner(mCityId);
        }
        // After logout, login or either password-setting flag, page 1 is reloaded for the current
        // city using the token currently held in mConfig.
        if (data.getInt("logout") == 1 || data.getInt("login_1") == 1 || data.getBoolean("set_yzm_pwd") || data.getBoolean("set_three_pwd")) {
            mPage = 1;
            query(mCityId);
        }
        //收藏电影
        if (Utils.isNotNull(movieChecked)) {
            // movie_checked carries the new wish state. The matching movie's count goes up by one
            // for "1" and down by one for any other value, so "10" with "1" becomes "11". The
            // break leaves only the inner loop, so later groups are still scanned.
            String movieId = data.getString("movie_id");
            for (GroupMovie group : mGroupMovieList) {
                for (Movie movie : group.getList()) {
                    if (movie.getMovie_id().equals(movieId)) {
                        movie.setHas_fav(movieChecked);
                        movie.setWish_count(movieChecked.equals("1") ? (Integer.valueOf(movie.getWish_count()) + 1) + "" : (Integer.valueOf(movie.getWish_count()) - 1) + "");
                        mSectionAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
        // A video_paly_type of "2" opens the detail screen for movie_id.
        if (Utils.isNotNull(videoPlayType) && videoPlayType.equals("2")) {//播放视频
            BaseFragment fragment = HotMovieDetailFragment.newInstance(data.getString("movie_id"));
            startFragment(fragment);
        }
    }

    /**
     * Drops the SethVolleyUtils cache entries for the upcoming-movie and banner URLs. The step is
     * skipped when no network is available.
     */
    public void clearCache() {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            SethVolleyUtils.clearCache(AppInterface.movieUpcoming());
            SethVolleyUtils.clearCache(AppInterface.pubBanner());
        }
    }

    /**
     * Sends the stored token and mobile number and routes the result back through mHandler with
     * the same banner attached. Result 1 opens the banner page, any other result goes to the
     * CcbParam request, and errors fall back to opening the banner page.
     */
    public void checkEAccount(final PubBanner pubBanner){
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("mobile", mConfig.getMobile());
        mQueryRequest = SethVolleyUtils.post(AppInterface.checkEAccount(), params,
                new TypeToken<BaseResponse<PubBanner>>() {
                }.getType(), new Response.Listener<BaseResponse<PubBanner>>() {
                    @Override
                    public void onResponse(BaseResponse<PubBanner> response) {
                        if (response.isSuccessed()) {
                            Message message = new Message();
                            // The server's result is copied into the clicked banner itself, so
                            // CHECKEACCOUNT_GET_SUCCESS reads it from msg.obj.
                            pubBanner.setResult(response.getData().getResult());
                            message.obj = pubBanner;
                            message.what = CHECKEACCOUNT_GET_SUCCESS;
                            mHandler.sendMessage(message);
                        } else {
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                                // token(5) matches none of the rerun branches in token(), so only
                                // the stored token is renewed and no follow-up message is sent.
                                token(5);
                            } else {
                                // Any other failure shows the server message and still falls back
                                // to opening the banner's page through CHECKEACCOUNT_GET_REEOR.
                                Utils.showToast(response.getRet_message());
                                Message message = new Message();
                                message.obj = pubBanner;
                                message.what = CHECKEACCOUNT_GET_REEOR;
                                mHandler.sendMessage(message);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error takes the same fallback as a failed reply.
                        Message message = new Message();
                        message.obj = pubBanner;
                        message.what = CHECKEACCOUNT_GET_REEOR;
                        mHandler.sendMessage(message);
                    }
                }, false);
    }

    @Override
    public void initComponent() {
        // initData works on mSectionListView, so this lookup has to run before it.
        mSectionListView = (PullToRefreshPinnedSectionListView) getView().findViewById(R.id.list);
    }

    /**
     * Sets the texts of the top header and the bottom footer separately; the boolean pair picks
     * the start or end loading layout.
     */
    private void setPullToRefreshLable() {
        ILoadingLayout startLabels = mSectionListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在刷新中...");// 刷新时
        startLabels.setReleaseLabel("释放即可刷新");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = mSectionListView.getLoadingLayoutProxy(false, true);
        // The transparent drawable hides the loading icon in the bottom footer.
        endLabels.setLoadingDrawable(getContext().getResources().getDrawable(android.R.color.transparent));
        endLabels.setPullLabel("上拉加载更多");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("拼命加载中...");// 加载时
        endLabels.setReleaseLabel("释放即可加载更多");// 上拉达到一定距离时，显示的提示
    }

    @Override
    public void initData() {
        mConfig = AppConfig.getAppConfig(getContext());
        mGroupMovieList = new ArrayList<>();
        // BOTH enables pull-down to reload and pull-up for the next page. setListener tells them
        // apart by the current mode.
        mSectionListView.setMode(PullToRefreshBase.Mode.BOTH);
        setPullToRefreshLable();

        mPubList = new ArrayList<PubBanner>();

        mView = View.inflate(getContext(), R.layout.ad_foot, null);
        mAutoViewPager = (AutoScrollViewPager) mView.findViewById(R.id.viewpager);
        mLayout = (FrameLayout) mView.findViewById(R.id.fragment);
        mCIndicator = (CirclePageIndicator) mView.findViewById(R.id.indicator);
        // The header is added before setAdapter; older Android versions require headers to be
        // added before the adapter is set.
        mSectionListView.getRefreshableView().addHeaderView(mView);

        // Each clickable item view carries its Movie as the tag. ll_cb toggles the wish state, and
        // opens login with request 2001 first when no passport is stored. frame_layout starts
        // VideoActivity with type 2 only when has_video_cover is "1", and sale opens the detail
        // screen.
        mSectionAdapter = new WaitingMovieSectionAdapter(this, mGroupMovieList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMovie = (Movie) v.getTag();
                if (v.getId() == R.id.ll_cb) {
                    if (Utils.isNull(mConfig.getPassort())) {
                        startFragmentForResult(LoginFragment.newInstance(), 2001);
                    } else {
                        // mMovieId is stored so that a token refresh can resend this favorite
                        // request.
                        mMovieId = mMovie.getMovie_id();
                        postFav(mMovieId);
                    }
                } else if (v.getId() == R.id.frame_layout) {
                    if (mMovie.getHas_video_cover().equals("1")) {
                        Intent intent = new Intent(getContext(), VideoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("movie", mMovie);
                        bundle.putInt("type", 2);
                        intent.putExtra("bundle", bundle);
                        startActivity(intent);
                    }
                } else if (v.getId() == R.id.sale) {
                    Movie movie = (Movie) v.getTag();
                    BaseFragment fragment = HotMovieDetailFragment.newInstance(movie.getMovie_id());
                    startFragment(fragment);
                }
            }
        });
        mSectionListView.setAdapter(mSectionAdapter);

        // 读取已保存的城市并加载数据
        SharedPreferences sp = getActivity().getSharedPreferences("city", Activity.MODE_PRIVATE);
        // The id defaults to "0". Only cityName decides whether a city was saved, so an empty name
        // skips the initial load entirely.
        String cityId = sp.getString("id", "0");
        String cityName = sp.getString("cityName", "");
        sp.getString("letter", "");
        if (!Utils.isNull(cityName)) {
            mCityId = cityId;

            // Both queries start here when a network is available. The banner's success handler
            // then resets mPage and runs query a second time.
            clearCache();
            mBannerNum = 0;
            mCinemaNum = 0;
            mPage = 1;
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                queryBanner(mCityId);
                query(mCityId);
            } else {
                Utils.showToast("请检查网络");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2002 comes from the login screen opened by a banner click or by getCcbBankUrl. A
        // result of 200 opens the details of the returned movie_id.
        if (requestCode == 2002 && resultCode == 200) {
            BaseFragment fragment = HotMovieDetailFragment.newInstance(data.getStringExtra("movie_id"));
            startFragment(fragment);
        }
    }

    /**
     * Posts the upcoming-movie request for mPage and the given city. On success the groups reach
     * case 12 of mHandler, and token failures fall through to token(2) as described below.
     */
    public void query(String cityId) {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("city_id", cityId);
        params.put("page", "" + mPage);
        mQueryRequest = SethVolleyUtils.post(AppInterface.movieUpcoming(), params,
                new TypeToken<BaseResponse<RToken>>() {
                }.getType(), new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        // Loading is ended in case 12, not here, after the list has been merged.
                        if (response.isSuccessed()) {
                            Message message = new Message();
                            message.obj = response.getData().getGroups();
                            // The groups are passed as the message object.
                            message.what = 12;
                            mHandler.sendMessage(message);
                        } else {
                            // Same token codes as the banner query. Only the first failure since
                            // the last refresh triggers token(2); later ones count and end loading.
                            // mCinemaNum is reset on every pull, so each pull gets one retry.
                            // Loading is not ended on the first failure because the retried query
                            // will end it.
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                                if (mCinemaNum == 0) {
                                    token(2);
                                } else {
                                    endLoading();
                                    mSectionListView.onRefreshComplete();
                                }
                                mCinemaNum++;
                            } else {
                                Utils.showToast(response.getRet_message());
                                endLoading();
                                mSectionListView.onRefreshComplete();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error only stops the spinner and the loading state; the list
                        // keeps its current content.
                        mSectionListView.onRefreshComplete();
                        endLoading();
                    }
                }, false);
    }

    @Override
    public void setListener() {
        mSectionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // PULL_FROM_START is the pull-down gesture: it stamps the last-update label and
                // reloads page 1. The other mode is pull-up and asks for mPage + 1, so after pages
                // 1 and 2 the next pull-up requests page 3.
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    String label = StringUtils.getDateSTime();
                    refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新时间为:" + label);
                    mPage = 1;
                    mCinemaNum = 0;
                    clearCache();
                    query(mCityId);
                } else {
                    refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
                    mPage += 1;
                    mCinemaNum = 0;
                    clearCache();
                    query(mCityId);
                }
            }
        });
    }

    /**
     * Posts a favorite toggle for the given movie id with FinalHttp. The JSON reply is handed to
     * FAV_SUCCESS, and an empty or unparseable body or a failed request goes to FAV_FAIL.
     */
    public void postFav(String mMovieId) {
        startLoading();
        final FinalHttp fh = new FinalHttp();
        AjaxParams ap = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        ap.put("app_key", AppInterface.APP_KEY);
        ap.put("token", token);
        ap.put("token_id", token_id);
        ap.put("movie_id", mMovieId);
        // sign1 is computed over getUrlParams() at this point, so every other parameter has to be
        // put before it for the signature to cover it.
        ap.put("noncestr", CommonUtil.getRandomString());
        ap.put("sign1", CommonUtil.getSignValue(ap.getUrlParams()));
        fh.post(AppInterface.movieFav(), ap, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o, Object... objects) {
                super.onSuccess(o, objects);
                // A null or empty body counts as a failure. The body is only parsed here; ret_code
                // is checked in FAV_SUCCESS on the handler.
                if (o == null || "".equals(o.toString())) {
                    mHandler.sendEmptyMessage(FAV_FAIL);
                    endLoading();
                } else {
                    String JsonData = new String(o.toString());
                    try {
                        JSONObject object = new JSONObject(JsonData);
                        Message message = new Message();
                        message.obj = object;
                        message.what = FAV_SUCCESS;
                        mHandler.sendMessage(message);
                    } catch (Exception e) {
                        // Unparseable JSON is treated like an empty reply.
                        mHandler.sendEmptyMessage(FAV_FAIL);
                        endLoading();
                    }
                }
            }

            @Override
            public void onFailure(Exception e, Object... objects) {
                super.onFailure(e, objects);
                mHandler.sendEmptyMessage(FAV_FAIL);
                endLoading();
            }
        });
    }

    /**
     * 获取广告图
     */
    public void queryBanner(String cityId) {
        // Loading is ended in BANNER_SUCCESS, BANNER_FAIL or the error listener.
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("city_id", cityId);
        params.put("ccb1", "1");//建行广告
        mQueryRequest = SethVolleyUtils.post(AppInterface.pubBanner(), params,
                new TypeToken<BaseResponse<PubBannerToken>>() {
                }.getType(), new Response.Listener<BaseResponse<PubBannerToken>>() {
                    @Override
                    public void onResponse(BaseResponse<PubBannerToken> response) {
                        if (response.isSuccessed()) {
                            Message message = new Message();
                            message.obj = response.getData().getList();
                            message.what = BANNER_SUCCESS;
                            mHandler.sendMessage(message);
                        } else {
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                                // Only the first token failure since mBannerNum was last reset
                                // triggers token(1); later ones send no message.
                                if (mBannerNum == 0) {
                                    mBannerNum++;
                                    token(1);
                                }
                            } else {
                                // Other failures pass ret_message to BANNER_FAIL, which shows it
                                // unless it is exactly "sign".
                                Message message = new Message();
                                message.obj = response.getRet_message();
                                message.what = BANNER_FAIL;
                                mHandler.sendMessage(message);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error ends loading without the movie query that BANNER_SUCCESS
                        // would chain.
                        endLoading();
                    }
                }, false);
    }

    /**
     * Appends a copy of the given banners to mPubList and rebuilds the pager. BANNER_SUCCESS
     * clears mPubList first, so the pager shows only the latest reply.
     */
    public void initBanner(List<PubBanner> pubList) {
        ArrayList<PubBanner> list = new ArrayList<PubBanner>(pubList);

        mPubList.addAll(list);
        initViewPage();
    }

    /**
     * Needs a filmfly id; without one the login screen opens with request 2002. Otherwise it posts
     * that id and sends CCBPARAM_GET_SUCCESS with the CcbParam reply, or CCBPARAM_GET_ERROR on any
     * failed reply or network error. No return code leads to a token refresh here.
     */
    private void getCcbBankUrl() {
        Map<String, String> map = new HashMap<>();
        String filmfly_id = mConfig.getFilmfly_id();
        if (TextUtils.isEmpty(filmfly_id)) {
            startFragmentForResult(LoginFragment.newInstance(), 2002);
        } else {
            startLoading();
            map.put("filmflyId", filmfly_id);
            mQueryRequest = SethVolleyUtils.post(AppInterface.getCCBUrl(), map,
                    new TypeToken<BaseResponse<CcbParam>>() {
                    }.getType(), new Response.Listener<BaseResponse<CcbParam>>() {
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
     * Rebuilds the banner pager from mPubList, or hides the frame when the list is empty.
     */
    public void initViewPage() {
        if (mPubList.size() != 0) {
            mLayout.setVisibility(View.VISIBLE);
            mAutoViewPager.setAdapter(new ImagePagerAdapter(getActivity(), mPubList));
            // A single banner needs no page dots, so the indicator is hidden for one item.
            if (mPubList.size() <= 1) {
                mCIndicator.setVisibility(View.GONE);
            } else {
                mCIndicator.setVisibility(View.VISIBLE);
            }

            mCIndicator.setViewPager(mAutoViewPager);
            // Pages advance every 4000 ms, and two pages on each side stay loaded.
            mAutoViewPager.setInterval(4000);
            mAutoViewPager.setOffscreenPageLimit(2);
            mAutoViewPager.startAutoScroll();
            // Starts at a multiple of the banner count near the middle of the int range so paging
            // can go both ways. For example, Integer.MAX_VALUE / 2 is 1073741823; with 4 banners
            // the remainder is 3, giving item 1073741820, and with 3 banners the remainder is 0.
            mAutoViewPager.setCurrentItem(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % (mPubList != null ? mPubList.size() : 0));
            mAutoViewPager.setOnPageClickListener(new AutoScrollViewPager.OnPageClickListener() {

                @Override
                public void onPageClick(AutoScrollViewPager autoScrollViewPager, int position) {
                    // A "ccb1" page goes to the CcbParam request. A "ccbEAcc" flag, compared
                    // without case, first needs a filmfly id and then runs checkEAccount. Any
                    // other banner is opened through CommonUtil.HtmlTo.
                    if ("ccb1".equals(mPubList.get(position).getPage())) {
                        mHandler.sendEmptyMessage(CCBPARAM_GET_REQUEST);
                    } else if ("ccbEAcc".equalsIgnoreCase(mPubList.get(position).getFlag())) {
                        if (TextUtils.isEmpty(mConfig.getFilmfly_id())) {
                            startFragmentForResult(LoginFragment.newInstance(), 2002);
                        } else {
                            Message msg = new Message();
                            msg.what = CHECKEACCOUNT_GET_REQUEST;
                            msg.obj = mPubList.get(position);
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        CommonUtil.HtmlTo(WaitingCinemaFragment.this, mPubList.get(position));
                    }
                }
            });
        } else {
            mLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches a new token from pubInit and stores it in mConfig, then reruns the call named by
     * type: 3 resends the favorite for mMovieId, 2 reloads page 1 of movies, and 1 reloads
     * banners, whose success then reloads movies. Any other type, such as 5 from checkEAccount,
     * only stores the token.
     */
    public void token(final int type) {
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String client_ver = DeviceUtils.getVersionName(getContext());
        String device_imei = DeviceUtils.getDeviceID(getContext());
        String member_passport = mConfig.getPassort();
        final Map<String, String> map = new HashMap<String, String>();
        map.put("app_key", AppInterface.APP_KEY);
        map.put("stamp", stamp);
        map.put("sign", sign);
        map.put("client_ver", client_ver);
        map.put("device_imei", device_imei);
        map.put("device_os", AppInterface.DEVICE_OS);
        // Without a stored passport, the request sends AppInterface.MEMBER_PASSPORT in its place.
        if (Utils.isNotNull(member_passport)) {
            map.put("member_passport", member_passport);
        } else {
            map.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), map,
                new TypeToken<BaseResponse<RToken>>() {
                }.getType(), new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        if (response.isSuccessed()) {
                            // The new token and token_id replace the stored ones, so every later
                            // request built from mConfig uses them.
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());

                            if (type == 3) {//收藏
                                postFav(mMovieId);
                            } else if (type == 2) {
                                mPage = 1;
                                clearCache();
                                query(mCityId);
                            } else if (type == 1) {//发送完token重新调用接口
                                clearCache();
                                queryBanner(mCityId);
                            }
                        } else {
                            // When the reply reports a sign error, the original call is run again
                            // after 1000 ms without fetching another token. The same type mapping
                            // applies. Any other failure ends the loading.
                            if (response.getRet_message().equals("sign错误")) {
                                try {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (type == 3) {
                                                postFav(mMovieId);
                                            } else if (type == 2) {
                                                mPage = 1;
                                                clearCache();
                                                query(mCityId);
                                            } else if (type == 1) {//发送完token重新调用接口
                                                clearCache();
                                                queryBanner(mCityId);
                                            }
                                        }
                                    }, 1000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Other failures and network errors end loading and the refresh
                                // spinner, and the original call is not repeated.
                                endLoading();
                                mSectionListView.onRefreshComplete();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        endLoading();
                        mSectionListView.onRefreshComplete();
                    }
                });
    }

    @Override
    public int getContentViewResource() {
        return R.layout.waiting_cinema;
    }

    @Override
    public String getNavTitle() {
        return "";
    }

    /**
     * Receives every reply message sent by the request callbacks and the banner click handler, and
     * applies the result to the list, banners or movie state.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case FAV_SUCCESS:
                    JSONObject object = (JSONObject) msg.obj;
                    try {
                        if (object.getString("ret_code").equals("0")) {
                            // The new state is the opposite of mMovie's local has_fav, so "0"
                            // becomes "1" with the count raised by one, and "1" goes back to "0"
                            // with the count lowered by one.
                            if (mMovie.getHas_fav().equals("0")) {
                                mMovie.setHas_fav("1");
                                mMovie.setWish_count(Integer.parseInt(mMovie.getWish_count()) + 1 + "");
                                CommonUtil.showToast(getContext(), "已添加想看电影");
                            } else {
                                mMovie.setHas_fav("0");
                                mMovie.setWish_count(Integer.parseInt(mMovie.getWish_count()) - 1 + "");
                                CommonUtil.showToast(getContext(), "想看电影已取消");
                            }
                            mSectionAdapter.notifyDataSetChanged();
                        } else {
                            if (object.getString("ret_code").equals("40013") || object.getString("ret_code").equals("40010") || object.getString("ret_code").equals("40011")) {
                                // The same three codes renew the token with type 3, which resends
                                // the favorite for mMovieId.
                                token(3);
                            } else {
                                Utils.showToast(object.getString("ret_message"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Also runs after a JSONException, so loading never stays on after a parsed
                    // reply.
                    endLoading();
                    break;
                case FAV_FAIL:
                    // The senders of FAV_FAIL have already called endLoading, so this case only
                    // shows the toast.
                    Utils.showToast("电影收藏失败");
                    break;
                case BANNER_SUCCESS:
                    mPubList.clear();
                    endLoading();
                    List<PubBanner> pubList = (List<PubBanner>) msg.obj;
                    // Clears the cache so that the chained movie query is requested again.
                    clearCache();
                    initBanner(pubList);

                    //获取电影数据
                    mPage = 1;
                    query(mCityId);
                    break;
                case BANNER_FAIL:
                    // A message of exactly "sign" is dropped without a toast.
                    if (((String) msg.obj).equals("sign")) {
                        break;
                    }
                    Utils.showToast((String) msg.obj);
                    endLoading();
                    break;
                case 12:
                    // Only a page-1 reply clears the list; later pages are merged into it.
                    if (mPage == 1) {
                        mGroupMovieList.clear();
                    }
                    List<GroupMovie> groups = (List<GroupMovie>) msg.obj;

                    // Each new group whose name equals the current last group's name is appended
                    // to that group; otherwise it becomes the new last group. With last group "A"
                    // and incoming "A", "B", the "A" movies join the existing group and "B" is
                    // added, so a group split across pages shows as one section.
                    if (mGroupMovieList.size() > 0) {
                        for (GroupMovie group : groups) {
                            int lastIndex = mGroupMovieList.size() - 1;
                            GroupMovie lastGroup = mGroupMovieList.get(lastIndex);
                            if (lastGroup.getName().equals(group.getName())) {
                                lastGroup.getList().addAll(group.getList());
                            } else {
                                mGroupMovieList.add(group);
                            }
                        }
                    } else {
                        mGroupMovieList.addAll(groups);
                    }
                    mSectionAdapter.setData(mGroupMovieList);
                    mSectionAdapter.notifyDataSetChanged();
                    endLoading();
                    mSectionListView.onRefreshComplete();
                    break;
                case CCBPARAM_GET_SUCCESS:
                    endLoading();
                    ccbParam = (CcbParam) msg.obj;
                    // The url and params are stored in HostAddress static fields before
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
                // Sent from a "ccb1" banner click, or from CHECKEACCOUNT_GET_SUCCESS when the
                // result is not 1.
                case CCBPARAM_GET_REQUEST:
                    getCcbBankUrl();
                    break;
                case CHECKEACCOUNT_GET_REQUEST:
                    PubBanner obj = (PubBanner) msg.obj;
                    checkEAccount(obj);
                    break;
                case CHECKEACCOUNT_GET_REEOR:
                    // Fallback after a failed or errored checkEAccount: the clicked banner is
                    // opened through HtmlTo.
                    PubBanner eAcc = (PubBanner) msg.obj;
                    CommonUtil.HtmlTo(WaitingCinemaFragment.this, eAcc);
                    break;
                case CHECKEACCOUNT_GET_SUCCESS:
                    PubBanner eAccs = (PubBanner) msg.obj;
                    // Result 1 opens the banner page directly; any other value goes on to the
                    // CcbParam request.
                    if (eAccs.getResult() == 1) {
                        CommonUtil.HtmlTo(WaitingCinemaFragment.this, eAccs);
                    } else {
                        mHandler.sendEmptyMessage(CCBPARAM_GET_REQUEST);
                    }
                    break;
                default:
                    break;
            }
            // Returning false also lets Handler.handleMessage run after this callback.
            return false;
        }
    });
}
