/*
 * Shows the dates a movie plays and the cinemas screening it in the stored city, with paging, an
 * area or brand filter, a name search dialog and the device's current address. initData reads the
 * movie and city and calls queryDate; its result passes through mHandler to addRadioButton, which
 * builds one radio button per date, and checking a date calls query, whose pages the handler puts
 * into mCinemaList. Responses carrying codes 40013, 40010 or 40011 call token(type), which stores
 * a new token and reruns the request that failed. mPage, mRadioDate, mFilter, mCityId and the
 * coordinates are shared by every request, so callers set mPage to 1 before a fresh load. The
 * search icon fills mSearchList through querySearch, and typing in the dialog filters that list
 * locally.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.ILoadingLayout;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshListView;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.MApp;
import com.ralrilia.filmfly.base.activity.BaseQFragmentEventBus;
import com.ralrilia.filmfly.base.dialog.FullSearchCityDialog;
import com.ralrilia.filmfly.base.dialog.SubCinemaDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.base.widget.CharacterParser;
import com.ralrilia.filmfly.base.widget.ClearEditText;
import com.ralrilia.filmfly.film.adapter.BuyCinemaFilmAdapter;
import com.ralrilia.filmfly.film.adapter.CinemaFilmAdapter;
import com.ralrilia.filmfly.film.entity.BaseCinema;
import com.ralrilia.filmfly.film.entity.CinemaToken;
import com.ralrilia.filmfly.film.entity.Date;
import com.ralrilia.filmfly.film.entity.FilterList;
import com.ralrilia.filmfly.film.entity.Movie;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>ClassName: BuyCinemaFilmFragment.java</p>
 * <p>描述 : 购买电影票页面影院列表界面. </p>
 **/
public class BuyCinemaFilmFragment extends BaseQFragmentEventBus {

    /**
     * Read from the "movie" argument in initData; its id goes into every request and its title
     * into the header and the detail screen.
     */
    private Movie mMovie;
    private RadioGroup mRadioGroup;
    private PullToRefreshListView mListView;
    private BuyCinemaFilmAdapter mCinemaAdapter;
    private CinemaFilmAdapter mSearchAdapter;
    /**
     * Dates from the last date response; each radio button's id is its index here, so a checked id
     * looks up its date directly.
     */
    private List<Date> mWeekList;
    /**
     * mCinemaList backs mCinemaAdapter and grows page by page; mSearchList holds the last
     * querySearch result and is the only source filterData searches.
     */
    private List<BaseCinema> mCinemaList, mSearchList;
    //  返回按钮
    private LinearLayout mBtnBack;
    // 选择影院
    private ImageView mChoice;
    private TextView mTitle;
    private TextView mCancel;
    private ClearEditText mClear;
    private ListView mDialogListView;
    private ImageView mSearchImageView;
    private LinearLayout mLinearLayout;
    // 取消关键字
    private TextView mChoiceName;
    // 关键字
    private TextView mKeyName;
    /**
     * Area or brand filter chosen in the sub-cinema dialog; null means unfiltered, and its param
     * key decides which request field carries its id.
     */
    private FilterList mFilter;
    private CharacterParser mParser;
    /**
     * Overwritten by every event, so only the event being handled decides whether the filter is
     * dropped.
     */
    private  String mAll;
    private AppConfig mConfig;
    private TextView mTvAddr;
    private ImageView mIvRefresh;
    private LinearLayout mLayoutAddr;
    private HorizontalScrollView mScrollView;
    /**
     * lng and lat come from the "city" preferences with 0 as default; requests send them only when
     * lat is above 0.
     */
    private float lng;
    private float lat;
    /**
     * mCityId stays null unless a city name was stored; mRadioDate is the checked date and is read
     * by paging, filtering, search and the detail screen.
     */
    private String mCityId, mRadioDate;
    private SubCinemaDialog mDialog;
    private FullSearchCityDialog mSearchDialog;
    private String mMovieId;


    /**
     * Message codes posted to mHandler by the response callbacks; CINEMA_SUCCESS1 marks search
     * results rather than list pages.
     */
    private final int DATE_SUCCESS = 0;
    private final int DATE_FAIL = 1;
    private final int DATE_ERROR = 2;

    private final int CINEMA_SUCCESS = 3;
    private final int CINEMA_SUCCESS1 = 6;
    private final int CINEMA_FAIL = 4;
    private final int CINEMA_ERROR = 5;
    /**
     * One-based page sent as "page1"; pull-up raises it, failures lower it again, and every fresh
     * load resets it to 1.
     */
    private int mPage = 1;

    /**
     * Taken from the application in initBaiduLoc, so this fragment registers its listener on a
     * client it does not own and removes it in onDestroyView.
     */
    private LocationClient mLocationClient = null;
    public BDLocationListener locationListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {


            // The address line joins city, district, street and street number with no separators.
            StringBuilder sb = new StringBuilder();
            sb.append(location.getAddress().city);
            sb.append(location.getAddress().district);
            sb.append(location.getAddress().street);
            sb.append(location.getAddress().streetNumber);

            mTvAddr.setText(sb.toString());
            // Stopping after one fix keeps the text from changing on its own; tapping the address
            // bar starts the client again.
            mLocationClient.stop();
        }
    };

    /**
     * The movie is stored under "movie", the key initData reads back.
     */
    public static BaseFragment newInstance(Movie movie) {
        BaseFragment baseFragment=new BuyCinemaFilmFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("movie", movie);
        baseFragment.setArguments(bundle);
        return baseFragment;
    }

    @Override
    public String getNavTitle() {
        return "";
    }

    @Override
    public int getContentViewResource() {
        return R.layout.buy_cinema_film;
    }

    /**
     * One event can carry several keys and each matching branch reloads page 1, so a single event
     * may start up to three queries.
     */
    @Override
    public void onEventMainThread(EventMsg msg) {
        Bundle data = msg.data;
        String cinemaChecked = data.getString("cinema_checked");
        String cinema_id = data.getString("cinema_id");
        if (Utils.isNotNull(cinemaChecked) && Utils.isNotNull(cinema_id)) {
            mPage =1;
            query(mRadioDate);
        }
        // Checked after the filter branch, so an event with both a filter and this flag ends with
        // no filter and the bar hidden.
        mAll = data.getString("sub_cinema_dialog_all");
        // 筛选过来的数据
        FilterList filter = (FilterList) data.getSerializable("sub_filter");
        if (filter != null) {
            mFilter = filter;
            mLinearLayout.setVisibility(View.VISIBLE);
            // mLinearLayout is the bar showing the active filter, with mChoiceName as its cancel
            // control.
            mKeyName.setText("已筛选 \"" + mFilter.getName()+ "\" 的影院 ");
            mPage = 1;
            query(mRadioDate);
        }
        if (Utils.isNotNull(mAll)) {
            mFilter = null;
            mLinearLayout.setVisibility(View.GONE);
            mPage = 1;
            query(mRadioDate);
        }
    }

    @Override
    public void initComponent() {
        // Uses getView(), so this can only run once the fragment's view exists.
        mListView = (PullToRefreshListView) getView().findViewById(R.id.cinema_listview);
        mRadioGroup = (RadioGroup) getView().findViewById(R.id.radio_group);
        mBtnBack = (LinearLayout) getView().findViewById(R.id.btn_back);
        mTitle = (TextView) getView().findViewById(R.id.title);
        mSearchImageView = (ImageView) getView().findViewById(R.id.search);
        mChoice = (ImageView) getView().findViewById(R.id.choice);

        mLinearLayout = (LinearLayout) getView().findViewById(R.id.layout);
        // Bound to R.id.cancel in the fragment layout; the search dialog's mCancel uses the same
        // id but is looked up in the dialog's own view.
        mChoiceName = (TextView) getView().findViewById(R.id.cancel);
        mKeyName = (TextView) getView().findViewById(R.id.choice_cinema_name);
        mTvAddr = (TextView) getView().findViewById(R.id.tv_addr);
        mIvRefresh = (ImageView) getView().findViewById(R.id.iv_refresh);
        mLayoutAddr = (LinearLayout) getView().findViewById(R.id.ll_addr);
        mScrollView = (HorizontalScrollView) getView().findViewById(R.id.hsv);
    }

    /**
     * 设置PullToRefreshListView下拉刷新各种状态的时候显示的文本
     */
    private void setPullToRefreshLable() {
        // 设置下拉刷新文本
        ILoadingLayout startLabels = mListView
                .getLoadingLayoutProxy(true, false);
        // Proxy (true, false) covers only the pull-down header; the call below covers only the
        // pull-up footer.
        startLabels.setPullLabel("下拉刷新");
        startLabels.setRefreshingLabel("正在刷新中...");
        startLabels.setReleaseLabel("释放即可刷新");

        // 设置上拉加载文本
        ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);
        // A transparent drawable hides the footer's spinner image while loading more.
        endLabels.setLoadingDrawable(getContext().getResources().getDrawable(android.R.color.transparent));
        endLabels.setPullLabel("上拉加载更多");
        endLabels.setRefreshingLabel("拼命加载中...");
        endLabels.setReleaseLabel("释放即可加载更多");


    }

    /**
     * 百度定位
     */
    private void initBaiduLoc() {

        // The listener is registered before start so the first fix after requestLocation reaches
        // it.
        mLocationClient = ((MApp) MApp.getInstance()).getLocationClient();
        mLocationClient.registerLocationListener(locationListener);
        mLocationClient.start();
        mLocationClient.requestLocation();
    }

    @Override
    public void onDestroyView() {
        // The client is null only if initBaiduLoc never ran.
        if (mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(locationListener);
        }
        super.onDestroyView();
    }

    @Override
    public void initData() {
        // Set first because every request reads the token and token id from mConfig.
        mConfig = AppConfig.getAppConfig(getContext());
        initBaiduLoc();
        // BOTH enables pull-down to reload page 1 and pull-up to fetch the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        setPullToRefreshLable();
        mMovie = (Movie) getArguments().getSerializable("movie");
        mWeekList = new ArrayList<Date>();
        mCinemaList = new ArrayList<BaseCinema>();
        mSearchList = new ArrayList<>();


        mCinemaAdapter = new BuyCinemaFilmAdapter(this, mCinemaList, mMovie);
        mListView.setAdapter(mCinemaAdapter);

        // 用户已选择的城市
        SharedPreferences sp = getActivity().getSharedPreferences("city",
                Context.MODE_PRIVATE);
        // The stored id defaults to "0" but is used only when a city name was stored too.
        String cityId = sp.getString("id", "0");
        String cityName = sp.getString("cityName", "");
        String letter = sp.getString("letter", "");
        lng = sp.getFloat("lng", 0);
        lat = sp.getFloat("lat", 0);
        if (!TextUtils.isEmpty(cityName)) {
            mCityId = cityId;
        }
        // Without a movie no date request is made, so no date buttons appear and no cinema query
        // starts.
        if (mMovie != null) {
            mMovieId = mMovie.getMovie_id();
            mTitle.setText(mMovie.getTitle());
            queryDate(mMovie.getMovie_id());
        }
    }

    /**
     * Requests the movie's show dates for the city with cinema_id "0"; success posts the date list
     * as DATE_SUCCESS, a token code calls token(1) which calls this again, other failures post the
     * message as DATE_FAIL and network errors post DATE_ERROR.
     */
    public void queryDate(String movie_id) {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("cinema_id", "0");
        params.put("movie_id", movie_id);
        params.put("city_id", mCityId);
        // mQueryRequest is overwritten by each query, so it only holds the most recent one.
        mQueryRequest = SethVolleyUtils.post(AppInterface.cinemaDates(),
                params, new TypeToken<BaseResponse<CinemaToken>>() {
                }.getType(), new Response.Listener<BaseResponse<CinemaToken>>() {

                    @Override
                    public void onResponse(BaseResponse<CinemaToken> response) {
                        if (response.isSuccessed()) {
                            Message m = new Message();
                            m.obj = response.getData().getDates();
                            m.what = DATE_SUCCESS;
                            mHandler.sendMessage(m);
                        } else {
                            // These three codes are handled by a token refresh; any other failure
                            // code is reported to the user.
                            if (response.getRet_code().equals("40013")
                                    || response.getRet_code().equals("40010")
                                    || response.getRet_code().equals("40011")) {
                                token(1);
                            } else {
                                Message m = new Message();
                                m.obj = response.getRet_message();
                                m.what = DATE_FAIL;
                                mHandler.sendMessage(m);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        mHandler.sendEmptyMessage(DATE_ERROR);
                    }
                });
    }

    /**
     * description: 设置日期流式布局
     */
    public void addRadioButton() {
        // 移除多余的组件
        mRadioGroup.removeAllViews();
        // With no dates the filter icon is hidden and no button exists, so nothing triggers a
        // cinema query.
        if (mWeekList.size() == 0) {
            mChoice.setVisibility(View.GONE);
        } else {
            mChoice.setVisibility(View.VISIBLE);
            for (int i = 0; i < mWeekList.size(); i++) {
                View view = LayoutInflater.from(getContext()).inflate(
                        R.layout.rb_cinema_item, null);
                RadioButton bt = (RadioButton) view;
                // Ids 0..n-1 match list indices, which onCheckedChanged and setTab rely on.
                bt.setId(i);
                // RadioGroup reports an added button that is already checked to its change
                // listener, so the first date normally starts the first cinema query.
                if (i == 0) {
                    bt.setChecked(true);
                }
                bt.setText(mWeekList.get(i).getDate_show());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                mRadioGroup.addView(bt, params);
            }
        }
    }

    @Override
    public void setListener() {
        // Restarts location on tap; the listener stops the client again after the next fix.
        mLayoutAddr.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLocationClient.start();
                mLocationClient.requestLocation();
            }
        });
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 通过checkedId判断点击的是哪一个RadioButton
                mRadioDate = mWeekList.get(checkedId).getDate();
                mPage = 1;
                query(mWeekList.get(checkedId).getDate());
            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishFragment();
            }
        });


        // 弹出选择的dialog
        mChoice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the dialog is already showing only the icon changes; otherwise a new dialog
                // is made for this movie and the current date.
                if (mDialog != null && mDialog.isShowing()) {
                    mChoice.setImageResource(R.drawable.top_unchoice);
                } else {
                    mChoice.setImageResource(R.drawable.top_choice);
                    mDialog = new SubCinemaDialog(BuyCinemaFilmFragment.this,
                            mChoice, mMovieId, mRadioDate);
                    mDialog.show();
                }
            }
        });

        mChoiceName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing at once removes the filtered rows before the unfiltered page 1 arrives.
                if (mLinearLayout.getVisibility() == View.VISIBLE) {
                    mLinearLayout.setVisibility(View.GONE);
                    mCinemaList.clear();
                    mCinemaAdapter.notifyDataSetChanged();
                }
                mFilter = null;
                mPage = 1;
                query(mRadioDate);
            }
        });

        //  搜索全部影院
        mSearchImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The search request starts before the dialog is shown; its results only fill
                // mSearchList, and the dialog list stays empty until the user types.
                querySearch();
                mSearchDialog = new FullSearchCityDialog(getContext());
                View searchView = View.inflate(getContext(), R.layout.cinema_full_dilaog, null);
                mSearchDialog.setContentView(searchView);
                mSearchDialog.show();
                // Binds the dialog's views and listeners on the view just set as its content.
                initViewCinemaDialog(searchView);

            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The address bar is hidden while the list moves and shown again when it stops;
                // touch scrolling falls through to the fling case.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        //当不滚动时 
                        mLayoutAddr.setVisibility(View.VISIBLE);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        //拖动时滚动事件
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        //当用户由于之前划动屏幕并抬起手指,屏幕产生惯性滑动时
                        mLayoutAddr.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //当滚动时
            }
        });


        // 点击列表,跳转到选择影院
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The pull-to-refresh header counts as position 0, so position 1 is mCinemaList
                // index 0; request code 200 is sent, but onFragmentResult checks only the result
                // code.
                startFragmentForResult(
                        CinemaFilmDetailFragment.newInstance(mMovie.getTitle(), mCinemaList
                                .get(position - 1), mRadioDate), 200);
            }
        });
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Pull-down stamps the refresh time and reloads page 1 with the current date and
                // filter.
                String label = StringUtils.getDateTime();
                refreshView.getLoadingLayoutProxy(true, false)
                        .setLastUpdatedLabel("最后更新:" + label);
                mPage = 1;
                query(mRadioDate);
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Pull-up clears the time label and asks for the next page; query lowers mPage
                // again if it fails.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
                mPage++;
                query(mRadioDate);
            }

        });
    }


    /**
     *  全部影院的查询
     */

    public void querySearch() {
        // Builds the same filters as query but sends no page and does no loading UI; network
        // errors are ignored and token codes call token(3).
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("city_id", mCityId);
        // Coordinates are sent only for a positive latitude, so the default 0 leaves them out.
        if (lat > 0) {
            params.put("lat", "" + lat);
            params.put("lng", "" + lng);
        }
        params.put("movie_id", mMovie.getMovie_id());
        params.put("plan_date", mRadioDate);
        if (mFilter != null) {
            // The param key picks which of area_id or band_id gets the filter id, and the other is
            // sent empty; any other key adds neither.
            if (mFilter.getParam_key().equals("area_id")) {
                params.put("area_id", mFilter.getId());
                params.put("band_id", "");
            } else if (mFilter.getParam_key().equals("band_id")) {
                params.put("band_id", mFilter.getId());
                params.put("area_id", "");
            }
        }
        mQueryRequest = SethVolleyUtils.post(AppInterface.cinemaList1(), params,
                new TypeToken<BaseResponse<CinemaToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<CinemaToken>>() {

                    @Override
                    public void onResponse(final BaseResponse<CinemaToken> response) {
                        if (response.isSuccessed()) {
                            Message m = new Message();
                            m.what = CINEMA_SUCCESS1;
                            m.obj = response.getData()
                                    .getList();
                            mHandler.sendMessage(m);
                        } else {
                            if (response.getRet_code().equals("40013")
                                    || response.getRet_code().equals("40010")
                                    || response.getRet_code().equals("40011")) {
                                token(3);
                            } else {
                                Utils.showToast(response.getRet_message());
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
            }
        });

    }
    /**
     * description: 查询影院列表信息
     */
    public void query(String date) {
        // Loads one page of cinemas for the given date; for example, after a pull-up from page 2,
        // mPage is 3 and "page1" is sent as "3", and on failure mPage drops back to 2.
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        // mCityId may be null here when no city name was stored.
        params.put("city_id", mCityId);
        params.put("page1", mPage + "");
        if (lat > 0) {
            params.put("lat", "" + lat);
            params.put("lng", "" + lng);
        }
        params.put("movie_id", mMovie.getMovie_id());
        params.put("plan_date", date);
        if (mFilter != null) {
            if (mFilter.getParam_key().equals("area_id")) {
                params.put("area_id", mFilter.getId());
                params.put("band_id", "");
            } else if (mFilter.getParam_key().equals("band_id")) {
                params.put("band_id", mFilter.getId());
                params.put("area_id", "");
            }
        }
        mQueryRequest = SethVolleyUtils.post(AppInterface.cinemaList1(), params,
                new TypeToken<BaseResponse<CinemaToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<CinemaToken>>() {

                    @Override
                    public void onResponse(final BaseResponse<CinemaToken> response) {
                        if (response.isSuccessed()) {
                            Message m = new Message();
                            m.what = CINEMA_SUCCESS;
                            m.obj = response.getData()
                                    .getList();
                            mHandler.sendMessage(m);
                        } else {
                            if (response.getRet_code().equals("40013")
                                    || response.getRet_code().equals("40010")
                                    || response.getRet_code().equals("40011")) {
                                // The rerun after the token refresh uses mRadioDate, not the date
                                // passed in, and keeps the current mPage.
                                token(2);
                            } else {
                                Utils.showToast(response.getRet_message());
                                // Undoing the increment lets the next pull-up ask for the same
                                // page again; page 1 is never lowered.
                                if (mPage > 1) {
                                    mPage--;
                                }
                                // Ends the pull animation and loading indicator, which the success
                                // path does in the handler instead.
                                mListView.onRefreshComplete();
                                endLoading();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                if (mPage > 1) {
                    mPage--;
                }
                mListView.onRefreshComplete();
                endLoading();
            }
        });
    }

    /**
     * description: 返回结果为1000时刷新影院列表
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {

        super.onFragmentResult(requestCode, resultCode, data);
        // Only result code 1000 from the detail screen reloads page 1; any other result leaves the
        // list as it is.
        if (resultCode == 1000) {
            mPage = 1;
            query(mRadioDate);
        }
    }

    /**
     * description: 处理日期和影院列表的UI更新
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Response callbacks post here so list, adapter and button updates run on the thread
            // that owns this handler; returning false leaves the message to the handler's default
            // handling.
            switch (msg.what) {
                case DATE_SUCCESS:
                    endLoading();
                    mWeekList.clear();
                    // The dates are copied into a new list before being added, so mWeekList holds
                    // its own entries.
                    ArrayList<Date> obj = new ArrayList<Date>((List<Date>) msg.obj);
                    mWeekList.addAll(obj);
                    // 添加到流式布局
                    addRadioButton();
                    break;
                case DATE_FAIL:
                    Utils.showToast((String) msg.obj);
                    endLoading();
                    break;
                case DATE_ERROR:
                    endLoading();
                    break;
                case CINEMA_SUCCESS:
                    // Page 1 replaces the list and later pages are appended; for example, 10 rows
                    // on page 1 plus 10 on page 2 give 20 rows.
                    if (mPage == 1) {
                        mCinemaList.clear();
                    }
                    List<BaseCinema> list = (List<BaseCinema>) msg.obj;
                    mCinemaList.addAll(list);
                    mCinemaAdapter.notifyDataSetChanged();
                    // Stops the pull animation that started this load, if any.
                    mListView.onRefreshComplete();
                    endLoading();
                    break;
                case CINEMA_SUCCESS1:
                    // The dialog adapter is not updated here; the next keystroke passes through
                    // filterData and reads the new list.
                    List<BaseCinema> searchList= (List<BaseCinema>) msg.obj;
                    // The search list is replaced by each result, which already carries the
                    // active filter.
                    mSearchList.clear();
                    mSearchList.addAll(searchList);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Requests a new token with a time stamp, signature, app version, device id and the stored or
     * default passport, saves token and token id in mConfig, then reruns by type: 1 dates, 2
     * cinema list, 3 search.
     */
    public void token(final int type) {
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String client_ver = DeviceUtils.getVersionName(getContext());
        String deviceID = DeviceUtils.getDeviceID(getContext());
        String passort = mConfig.getPassort();
        Map<String, String> params = CommonUtil.getParams();
        params.put("stamp", stamp);
        params.put("sign", sign);
        params.put("client_ver", client_ver);
        params.put("device_imei", deviceID);
        params.put("device_os", AppInterface.DEVICE_OS);
        // A stored passport is sent when present; otherwise AppInterface.MEMBER_PASSPORT is used.
        if (Utils.isNotNull(passort)) {
            params.put("member_passport", passort);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), params,
                new TypeToken<BaseResponse<RToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<RToken>>() {

                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        if (response.isSuccessed()) {
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            if (type == 1) {
                                queryDate(mMovie.getMovie_id());
                            } else if (type == 2) {
                                query(mRadioDate);
                            }else  if (type == 3){
                                querySearch();
                            }
                        } else {
                            // When the refresh fails the original request is not rerun, so only
                            // the loading UI is closed.
                            mListView.onRefreshComplete();
                            endLoading();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        mListView.onRefreshComplete();
                        endLoading();
                    }
                });

    }

    /**
     *  搜索对话框的界面初始化
     * @param searchView
     */
    public void initViewCinemaDialog(View searchView) {
        // Runs each time the dialog opens, so every opening gets fresh views and a new adapter
        // that starts empty.
        mCancel = (TextView) searchView.findViewById(R.id.cancel);
        mClear = (ClearEditText) searchView.findViewById(R.id.edit_city_et);
        mDialogListView = (ListView) searchView.findViewById(R.id.search_city);

        mParser = CharacterParser.getInstance();
        mSearchAdapter = new CinemaFilmAdapter(this, new ArrayList<BaseCinema>());
        mDialogListView.setAdapter(mSearchAdapter);
        setListenerDialog();
    }

    /**
     * description: 设置影院搜索对话框的监听
     */
    public void setListenerDialog() {

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchDialog.isShowing()) {
                    mSearchDialog.dismiss();
                }
            }
        });

        mClear.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every change, including deletions, so clearing the field empties the
                // list.
                filterData(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mDialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mSearchDialog.isShowing()){
                    mSearchDialog.dismiss();
                }
                // The dialog list has no header, so the position maps straight to the adapter
                // item, unlike the main list's position - 1.
                BaseCinema baseCinema = (BaseCinema) mSearchAdapter.getItem(position);
                startFragmentForResult(CinemaFilmDetailFragment.newInstance(mMovie.getTitle(), baseCinema,
                        mRadioDate), 200);
            }
        });
    }

    /**
     * description: 设置筛选的影院数据
     */
    private void filterData(String key) {
        // An empty key yields an empty list rather than every cinema; otherwise a cinema stays
        // when its name, or the parser's spelling of it, contains the key, compared
        // case-sensitively.
        List<BaseCinema> list;
        List<BaseCinema> array = new ArrayList<>();
        if (Utils.isNull(key)) {
            list = array;
            list.clear();
        } else {
            list=array;
            list.clear();
            for (BaseCinema item : mSearchList) {
                String cinema = item.getName();
                // For example, the key "Cin" keeps a cinema named "Star Cinema" through the name
                // check, and the spelling check can keep names the key does not appear in.
                if (cinema.indexOf(key.toString()) != -1 || mParser.getSelling(cinema).contains(key.toString())) {
                    list.add(item);
                }
            }
        }
        // The adapter gets a new list each call, so mSearchList is never changed by filtering.
        mSearchAdapter.updateList(list);
    }



    /**
     * Scrolls the date strip to center a button; the id is used as the child index, which holds
     * because ids equal positions. For example, left 600, width 200 and screen 1080 give 600 + 100
     * - 540 = 160.
     */
    public void setTab(RadioGroup parent, int radioButtonId) {
        RadioButton rb = (RadioButton) parent.getChildAt(radioButtonId);
        int left = rb.getLeft();
        int width = rb.getMeasuredWidth();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int len = left + width / 2 - screenWidth / 2;
        // HorizontalScrollView clamps the target to its scroll range, so a negative value for an
        // early button scrolls to the start.
        mScrollView.smoothScrollTo(len, 0);
    }
}
