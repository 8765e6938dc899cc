/*
 * Shows one cinema's detail screen: its name and address, a gallery of the films it is showing,
 * date tabs and showtimes for the chosen film, group-buy deals, and a favourite toggle. Loading
 * runs as a chain of POST requests, and each network callback posts a Message to mHandler, which
 * updates the views on its looper and starts the next step. The chain goes query → initSourceData
 * → querySchedule or queryTuan → initData1 → query2 → initData2 → query3 → initData3 plus
 * queryTuan. Each step reads the shared fields mCinemaId, mMovieId and mDate. When a request fails
 * with one of three token codes, token(n) renews the token and repeats step n.
 */
package com.ralrilia.filmfly.film.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.dialog.PhoneDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.base.widget.PictureZoom;
import com.ralrilia.filmfly.film.adapter.GalleryAdapter;
import com.ralrilia.filmfly.film.adapter.ScheduelAdapter;
import com.ralrilia.filmfly.film.adapter.TuanAdapter;
import com.ralrilia.filmfly.film.entity.BaseCinema;
import com.ralrilia.filmfly.film.entity.CinemaToken;
import com.ralrilia.filmfly.film.entity.Date;
import com.ralrilia.filmfly.film.entity.GroupSchedule;
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.film.entity.Schedule;
import com.ralrilia.filmfly.film.entity.SubScheduel;
import com.ralrilia.filmfly.film.entity.Tuan;
import com.ralrilia.filmfly.film.entity.TuanToken;
import com.ralrilia.filmfly.my.activity.LoginFragment;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalBitmap.BitmapCallBack;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

import scvngr.levelup.views.gallery.AdapterView.OnItemSelectedListener;
import scvngr.levelup.views.gallery.Gallery;

/**
 * Fragment that builds the cinema detail screen; it is created through one of the newInstance
 * factories so that getArguments() is never null in initData.
 */
public class CinemaFilmDetailFragment extends BaseQFragment {

    private LinearLayout mDetailLayout;
    /**
     * Holds the cinema name from the argument at first, then the address once initSourceData runs;
     * getNavTitle returns it.
     */
    private String mAddress;
    private Animation anima;
    private PhoneDialog mPhoneDialog;
    private String mLat;
    private String mLng;
    private LinearLayout mLayout;
    private LinearLayout mBack;
    private String name;
    private CheckBox mBtn;
    /**
     * Message codes for mHandler; the request chain also uses 1 to 4 directly, so every code in
     * the switch has to stay distinct.
     */
    private final int TUAN_SUCCESS = 10;
    private final int TUAN_FAIL = 11;
    private final int TUAN_ERROR = 12;
    /**
     * FAV_SUCCESS only means a parsable JSON body arrived; the handler still checks its ret_code.
     */
    private final int FAV_SUCCESS = 0;
    private final int FAV_FAIL = 8;
    private LinearLayout mLlCb;
    private String mCinemaId;// 影院id
    /**
     * Favourite flag as a string, where "0" means not favourited and any other non-empty value
     * means favourited.
     */
    private String mFav;
    private String mPhone;
    /**
     * Film picked in the gallery; query2 and query3 send it, and token(4) retries with it.
     */
    private String mMovieId;
    /**
     * Date whose showtimes are on screen; initData3 uses it to find the next date, and token(5)
     * retries with it.
     */
    private String mDate;
    /**
     * Date to preselect for the film named by name; initData2 clears it after one use so that
     * later film changes start at the first date.
     */
    private String mRadioDate;
    /**
     * Flat list of showtime rows, shared with mScheAdapter, which reads it in place; initData3
     * refills it and then notifies the adapter.
     */
    private List<SubScheduel> mSubScheduel = new ArrayList<SubScheduel>();
    /**
     * Radio buttons in the same order as the dates list, so index i is the button for dates.get(i)
     * and the link in initData3 can check the next one.
     */
    private List<RadioButton> mRadioList = new ArrayList<RadioButton>();
    /**
     * Dates loaded for the current film; handler case 3 replaces it and initData3 searches it.
     */
    private List<Date> mDates = new ArrayList<Date>();
    private FinalBitmap fb;
    WindowManager windowManager;
    PictureZoom pictureZoom;
    /**
     * Sent as city_id by query2; initData sets it to "0".
     */
    private String mCityId;
    private LinearLayout mBgLayout;
    private BitmapDisplayConfig config;
    /**
     * Cinema passed in the arguments; initSourceData only reads its ticket flag to choose between
     * showtimes and deals.
     */
    private BaseCinema mCinema;
    private TextView mTitle;
    private TextView mGalleryName;
    /**
     * Title of the film selected in the gallery, compared with name to decide whether mRadioDate
     * applies.
     */
    private String mPreName;
    private ScheduelAdapter mScheAdapter;
    private List<Tuan> mTuanList;
    private TuanAdapter mTuanAdapter;
    private TextView mTvGo;
    private MyListView mListView;
    private LinearLayout mCinemaLayout;
    private MyListView mTuanListView;
    private TextView mRates;
    private TextView tv_unit;
    /**
     * Cinema as returned by the server in handler case 1; the deal and cinema-layout click
     * handlers read its id.
     */
    private BaseCinema mTemp;
    private TextView mTips;
    private TextView mCinemaName;
    private LinearLayout mTuanLayout;
    private LinearLayout mGroupLinearLayout;

    private GalleryAdapter mGalleryAdapter;
    private RadioGroup mRadioGroup;
    private LinearLayout mNoCinemaLayout;
    private TextView mDuration;
    private AppConfig mConfig;
    private TextView mCinemaAddress;
    private ScrollView mScrollView;
    private Gallery mGallery;
    private ImageView mPaiQi;

    public CinemaFilmDetailFragment() {
    }

    /**
     * Opens the screen for a cinema object; initData takes the id, title and favourite flag from
     * it.
     */
    public static BaseFragment newInstance(BaseCinema cinema) {
        BaseFragment fragment = new CinemaFilmDetailFragment();
        Bundle data = new Bundle();
        data.putSerializable("cinema", cinema);
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Opens the screen from a bare cinema id. With no cinema argument, initSourceData later fills
     * only the header and requests neither showtimes nor deals.
     */
    public static BaseFragment newInstance(String id) {
        BaseFragment fragment = new CinemaFilmDetailFragment();
        Bundle data = new Bundle();
        data.putSerializable("id", id);
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Opens the screen with the film titled name preselected in the gallery, and with date
     * preselected among that film's date tabs when it is present.
     */
    public static BaseFragment newInstance(String name, BaseCinema cinema, String date) {
        BaseFragment fragment = new CinemaFilmDetailFragment();
        Bundle data = new Bundle();
        data.putString("name", name);
        data.putSerializable("cinema", cinema);
        data.putString("radio_date", date);
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Opens the screen with an explicit favourite flag, which initData applies after the cinema's
     * own has_fav value and so takes precedence.
     */
    public static CinemaFilmDetailFragment newInstance(BaseCinema cinema, String fav) {
        CinemaFilmDetailFragment fragment = new CinemaFilmDetailFragment();
        Bundle data = new Bundle();
        data.putString("faved", fav);
        data.putSerializable("cinema", cinema);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public String getNavTitle() {
        // Returns an empty title instead of null before any cinema data is known.
        if (Utils.isNotNull(mAddress)) {
            return mAddress;
        }
        return "";
    }

    @Override
    public void initComponent() {
        // Every view is looked up here, so this has to run before initData and setListener, which
        // use these fields.
        mCinemaName = (TextView) getView().findViewById(R.id.cinema_name);
        mCinemaAddress = (TextView) getView().findViewById(R.id.cinema_address);
        mGallery = (Gallery) getView().findViewById(R.id.gallery);
        mScrollView = (ScrollView) getView().findViewById(R.id.scrollview);
        mGalleryName = (TextView) getView().findViewById(R.id.cinema_detail_name);
        mListView = (MyListView) getView().findViewById(R.id.list_view);
        mTuanListView = (MyListView) getView().findViewById(R.id.tuan_list_view);
        mPaiQi = (ImageView) getView().findViewById(R.id.iv_no);
        mTips = (TextView) getView().findViewById(R.id.tips);
        mRates = (TextView) getView().findViewById(R.id.pingfen);
        tv_unit = (TextView) getView().findViewById(R.id.tv_unit);
        mRadioGroup = (RadioGroup) getView().findViewById(R.id.radio_group);
        mLayout = (LinearLayout) getView().findViewById(R.id.cinema_layout);
        mBack = (LinearLayout) getView().findViewById(R.id.btn_back);
        mTitle = (TextView) getView().findViewById(R.id.title);
        mBtn = (CheckBox) getView().findViewById(R.id.checkbox);
        mLlCb = (LinearLayout) getView().findViewById(R.id.ll_cb);
        mTuanLayout = (LinearLayout) getView().findViewById(R.id.tuan_layout);
        mCinemaLayout = (LinearLayout) getView().findViewById(R.id.layout_cinema);
        mGroupLinearLayout = (LinearLayout) getView().findViewById(R.id.groupon_show_plan_list_tips_ll);
        mTvGo = (TextView) getView().findViewById(R.id.tv_go);
        mDuration = (TextView) getView().findViewById(R.id.duration);
        mDetailLayout = (LinearLayout) getView().findViewById(R.id.detail_layout);
        mBgLayout = (LinearLayout) getView().findViewById(R.id.bg_layout);
        mNoCinemaLayout = (LinearLayout) getView().findViewById(R.id.no_cinema);
    }

    @Override
    public void initData() {
        // Setup order matters: the image config and the adapters must exist before query starts
        // the request chain whose callbacks use them.
        mConfig = AppConfig.getAppConfig(getContext());
        pictureZoom = new PictureZoom(getContext());
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        initImg();
        name = getArguments().getString("name");
        mCinemaId = getArguments().getString("id");
        mCinema = (BaseCinema) getArguments().getSerializable("cinema");
        mRadioDate = getArguments().getString("radio_date");
        // Blocking descendant focus keeps focus-driven scrolling of the nested lists from jumping
        // the ScrollView.
        mScrollView.setDescendantFocusability(ScrollView.FOCUS_BLOCK_DESCENDANTS);
        mGallery.setUnselectedAlpha(1.0f);
        mGallery.setSpacing(30);
        mGallery.setGravity(Gravity.CENTER_VERTICAL);
        mTuanList = new ArrayList<Tuan>();

        mScheAdapter = new ScheduelAdapter(this, mSubScheduel);
        mListView.setAdapter(mScheAdapter);

        mTuanAdapter = new TuanAdapter(this, mTuanListView);
        mTuanListView.setAdapter(mTuanAdapter);

        // The cinema argument, when present, replaces any "id" argument as the cinema id.
        mCityId = String.valueOf(0);
        if (mCinema != null) {
            mCinemaId = mCinema.getCinema_id();
            mAddress = mCinema.getName();
            mFav = mCinema.getHas_fav();
            mTitle.setText(mAddress);

            // A has_fav of "0" unchecks the box, and any other non-empty value checks it.
            if (Utils.isNotNull(mFav)) {
                mBtn.setChecked(!mFav.equals("0"));
            }
        }
        // Reads "faved" after the cinema's flag, so the explicit flag wins; when it is absent mFav
        // becomes null but the checkbox keeps the state set just above.
        mFav = getArguments().getString("faved");
        if (Utils.isNotNull(mFav)) {
            mBtn.setChecked(!mFav.equals("0"));
        }
        // Starts the request chain; handler case 1 picks up the result.
        query(mCinemaId);
    }

    /**
     * Builds the decode config used for gallery covers, which initData1 blurs into the page
     * background.
     */
    private void initImg() {
        fb = FinalBitmap.create(getContext());
        config = new BitmapDisplayConfig();
        // An empty Animation subclass together with animation type 0 is what this display config
        // is given.
        config.setAnimation(new Animation() {
        });
        config.setAnimationType(0);
        // Integer division runs before Math.floor, so a 1080-pixel-wide screen gives a 540 by 540
        // decode size.
        int wi = (int) Math.floor(this.getActivity().getResources().getDisplayMetrics().widthPixels / 2);
        config.setBitmapHeight(wi);
        config.setBitmapWidth(wi);
    }

    @Override
    public void setListener() {
        mBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finishFragment();
            }
        });
        mDetailLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (Utils.isNotNull(mMovieId)) {
                    // The detail link does nothing until a gallery item has been selected and has
                    // set mMovieId.
                    startFragment(HotMovieDetailFragment.newInstance(mMovieId));
                }
            }
        });
        mLlCb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNull(mConfig.getPassort())) {
                    // favouriting requires a logged-in member
                    startFragment(LoginFragment.newInstance());
                } else {
                    postFav();
                }
            }
        });
        mTuanListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match mTuanList because the adapter is always given that list; mTemp
                // is set by handler case 1 before any deals are loaded.
                startFragment(TuanDetailFragment.newInstance(mTuanList.get(position).getId(), mTemp.getCinema_id()));
            }
        });
        mLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTemp != null) {
                    // Opens the fuller cinema page only after the server's cinema record has
                    // arrived.
                    startFragment(CinemaFilmDetailDetailFragment.newInstance(mTemp.getCinema_id()));
                }
            }
        });
    }

    /**
     * Sends the favourite toggle for mCinemaId; the server answer decides the new checkbox state
     * in handler case FAV_SUCCESS.
     */
    public void postFav() {
        startLoading();
        FinalHttp http = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("cinema_id", mCinemaId);
        // Adds a random nonce before signing, so that sign1 is computed over every other
        // parameter, nonce included.
        String randomString = CommonUtil.getRandomString();
        params.put("noncestr", randomString);
        params.put("noncestr", CommonUtil.getRandomString());
        params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
        http.post(AppInterface.cinemaFav(), params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object data, Object... objs) {
                super.onSuccess(data, objs);
                // Parses the body as JSON and hands it to the handler, which reads ret_code and
                // ret_message; a body that does not parse posts nothing.
                if (!"".equals(data.toString()) && data != null) {
                    String rets = new String(data.toString());
                    JSONObject jo;
                    try {
                        jo = new JSONObject(rets);
                        Message msg = new Message();
                        msg.obj = jo;
                        msg.what = FAV_SUCCESS;
                        mHandler.sendMessage(msg);
                    } catch (Exception e) {
                    }

                }
            }

            @Override
            public void onFailure(Exception t, Object... objs) {
                super.onFailure(t, objs);
                // A transport failure shows the generic favourite-failed toast.
                mHandler.sendEmptyMessage(FAV_FAIL);
                endLoading();
            }
        });

    }

    /**
     * Loads the group-buy deals for a cinema; the list goes to handler case TUAN_SUCCESS, a server
     * message goes to TUAN_FAIL, and a network error goes to TUAN_ERROR.
     */
    public void queryTuan(String cinema_id) {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        // Starts from the common request parameters and adds the current token pair and the cinema
        // id; the other query methods build their parameters the same way.
        Map<String, String> params = AppInterface.getParams();

        params.put("token_id", token_id);
        params.put("token", token);
        params.put("cinema_id", cinema_id);

        // The TypeToken keeps the generic type BaseResponse<TuanToken> so that the response can be
        // parsed into typed fields.
        Type type = new TypeToken<BaseResponse<TuanToken>>() {
        }.getType();
        mQueryRequest = SethVolleyUtils.post(AppInterface.tuanList(), params, type,
                new Listener<BaseResponse<TuanToken>>() {
                    @Override
                    public void onResponse(BaseResponse<TuanToken> response) {
                        if (response.isSuccessed()) {
                            Message msg = new Message();
                            msg.obj = response.getData().getList();
                            msg.what = TUAN_SUCCESS;
                            mHandler.sendMessage(msg);
                        } else {
                            // token invalid or expired: refresh it and retry
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010")
                                    || response.getRet_code().equals("40011")) {
                                // Passing 2 makes token() call queryTuan again after the refresh.
                                token(2);
                            } else {
                                Message msg = new Message();
                                msg.obj = response.getRet_message();
                                msg.what = TUAN_FAIL;
                                mHandler.sendMessage(msg);
                            }

                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No case in mHandler handles TUAN_ERROR, so only endLoading here changes
                        // the screen.
                        mHandler.sendEmptyMessage(TUAN_ERROR);
                        endLoading();
                    }
                });
    }

    /**
     * Loads the cinema record, the first step of the chain; success goes to handler case 1 and an
     * expired token retries through token(1).
     */
    public void query(String cinema_id) {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();

        params.put("token_id", token_id);
        params.put("token", token);
        params.put("cinema_id", cinema_id);

        Type type = new TypeToken<BaseResponse<CinemaToken>>() {
        }.getType();
        mQueryRequest = SethVolleyUtils.post(AppInterface.cinemaGet(), params, type,
                new Listener<BaseResponse<CinemaToken>>() {
                    @Override
                    public void onResponse(BaseResponse<CinemaToken> response) {
                        if (response.isSuccessed()) {
                            Message msg = new Message();
                            msg.obj = response.getData().getCinema();
                            msg.what = 1;
                            mHandler.sendMessage(msg);
                        } else {
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010")
                                    || response.getRet_code().equals("40011")) {
                                token(1);
                            } else {
                                // Any other server error ends the chain here with a toast.
                                Utils.showToast(response.getRet_message());
                                endLoading();
                            }

                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        endLoading();
                    }
                });
    }

    /**
     * Loads the films showing at the cinema; success goes to handler case 2, an expired token
     * retries through token(3), and a no-data code swaps the film section for the no-cinema
     * notice.
     */
    public void querySchedule(String cinema_id) {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();

        params.put("token_id", token_id);
        params.put("token", token);
        params.put("cinema_id", cinema_id);
        Type type = new TypeToken<BaseResponse<CinemaToken>>() {
        }.getType();
        mQueryRequest = SethVolleyUtils.post(AppInterface.cinemaMovies(), params, type,
                new Listener<BaseResponse<CinemaToken>>() {
                    @Override
                    public void onResponse(BaseResponse<CinemaToken> response) {
                        if (response.isSuccessed()) {
                            Message msg = new Message();
                            // The movies list can be null, in which case initData1 falls back to
                            // loading deals.
                            msg.obj = response.getData().getMovies();
                            msg.what = 2;
                            mHandler.sendMessage(msg);
                        } else {
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010")
                                    || response.getRet_code().equals("40011")) {
                                token(3);
                            } else if (response.getRet_code().equals(AppInterface.NO_DATA)) {
                                mNoCinemaLayout.setVisibility(View.VISIBLE);
                                mCinemaLayout.setVisibility(View.GONE);
                                endLoading();
                            } else {
                                if (Utils.isNotNull(response.getRet_message())) {
                                    Utils.showToast(response.getRet_message());
                                }
                                endLoading();
                            }

                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        endLoading();
                    }
                });
    }

    /**
     * Fills the header from the server record and decides the next step: a ticket flag of "1"
     * loads showtimes and anything else loads only deals. Both paths run only when the fragment
     * was given a cinema argument.
     */
    public void initSourceData(BaseCinema cinema) {
        mCinemaName.setText(cinema.getName());
        mCinemaAddress.setText(cinema.getAddr());
        // The title gets the cinema name, and mAddress is then set to the street address for
        // getNavTitle.
        mAddress = cinema.getName();
        mTitle.setText(mAddress);

        mAddress = cinema.getAddr();
        getNavTitle();
        mPhone = cinema.getTel();
        if (mCinema != null) {
            // Both sections stay hidden until their data arrives, because initData1 and
            // querySchedule decide which section to show.
            if (mCinema.getTicket().equals("1")) {
                mCinemaLayout.setVisibility(View.GONE);
                mNoCinemaLayout.setVisibility(View.GONE);
                querySchedule(mCinemaId);
            } else {
                mNoCinemaLayout.setVisibility(View.GONE);
                mCinemaLayout.setVisibility(View.GONE);
                queryTuan(mCinemaId);
            }
        }
    }

    /**
     * Runs on the looper of the thread that builds the fragment, so the network callbacks change
     * views only through the messages they post here. Returning false lets Handler.handleMessage
     * also run.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // cinema info
                case 1:
                    endLoading();
                    // Keeps the server's copy of the cinema, which the click handlers in
                    // setListener read.
                    mTemp = (BaseCinema) msg.obj;
                    initSourceData(mTemp);
                    break;
                // movies showing at the cinema
                case 2:
                    endLoading();
                    // Unchecked cast; the object is whatever querySchedule took from getMovies().
                    List<Movie> sche = (List<Movie>) msg.obj;
                    initData1(sche);
                    break;
                case 3:
                    endLoading();
                    // Replaces mDates, which initData3 later searches to find the date after
                    // mDate.
                    mDates = (List<Date>) msg.obj;
                    initData2(mDates);
                    break;
                case 4:
                    // query3 posts the whole CinemaToken so that the tips text and the plans
                    // arrive together.
                    CinemaToken token = (CinemaToken) msg.obj;
                    mTips.setText(token.getTips());
                    endLoading();
                    initData3(token.getPlans());
                    // Each showtime load also reloads the deals, so every date change asks for
                    // them again.
                    queryTuan(mCinemaId);
                    break;
                case TUAN_SUCCESS:
                    mTuanList.clear();
                    // An empty list hides the deals section and leaves the adapter unchanged;
                    // otherwise the adapter gets the refreshed mTuanList.
                    List<Tuan> list = new ArrayList<>((List<Tuan>) msg.obj);
                    if (list.size() == 0) {
                        mTuanLayout.setVisibility(View.GONE);
                    } else {
                        mTuanLayout.setVisibility(View.VISIBLE);
                        mTuanList.addAll(list);
                        mTuanAdapter.setAdapterData(mTuanList);
                    }
                    endLoading();
                    break;
                case TUAN_FAIL:
                    if (Utils.isNotNull((String) msg.obj)) {
                        Utils.showToast((String) msg.obj);
                    }
                    endLoading();
                    break;
                // favourite toggled
                case FAV_SUCCESS:
                    JSONObject jo1 = (JSONObject) msg.obj;
                    try {
                        // A ret_code of "0" means the server accepted the toggle, so the checkbox
                        // flips from its current state. Checked becomes unchecked with "0"
                        // broadcast, and unchecked becomes checked with "1" broadcast.
                        if (jo1.getString("ret_code").equals("0")) {
                            if (!mBtn.isChecked()) {
                                mBtn.setChecked(true);
                                CommonUtil.showToast(getContext(), "收藏成功");
                                Bundle bundle = new Bundle();
                                bundle.putString("cinema_checked", "1");
                                bundle.putString("cinema_id", mCinemaId);
                                // Posts event code 1 with the new flag and the cinema id on the
                                // default EventBus for other subscribed screens.
                                EventMsg evet = new EventMsg(1, bundle);
                                EventBus.getDefault().post(evet);
                            } else {
                                mBtn.setChecked(false);
                                CommonUtil.showToast(getContext(), "已取消收藏");
                                Bundle bundle = new Bundle();
                                bundle.putString("cinema_checked", "0");
                                bundle.putString("cinema_id", mCinemaId);
                                EventMsg evet = new EventMsg(1, bundle);
                                EventBus.getDefault().post(evet);
                            }

                            endLoading();
                        } else {
                            // Any other ret_code shows the server's message and leaves the
                            // checkbox as it was.
                            Utils.showToast(jo1.getString("ret_message"));
                            endLoading();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case FAV_FAIL:
                    CommonUtil.showToast(getContext(), "收藏失败");
                    endLoading();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Fills the film gallery and wires its selection to the date request; a null list hides the
     * film section and loads deals instead.
     */
    public void initData1(final List<Movie> sche) {
        if (sche != null) {
            mCinemaLayout.setVisibility(View.VISIBLE);

            mGalleryAdapter = new GalleryAdapter(getContext(), sche);
            mGallery.setAdapter(mGalleryAdapter);
            int i = 0;
            // Preselects the first film whose title equals name, or index 0 when there is no name
            // or no match; with name matching the third film, the selection is 2.
            if (!Utils.isNull(name)) {

                for (int j = 0; j < sche.size(); j++) {
                    if (name.equals(sche.get(j).getTitle())) {
                        i = j;
                        break;
                    }
                }
            }
            mGallery.setSelection(i);

            // only report the selection once scrolling has stopped
            mGallery.setCallbackDuringFling(false);
            mGallery.setOnItemSelectedListener(new OnItemSelectedListener() {

                @Override
                public void onItemSelected(
                        scvngr.levelup.views.gallery.AdapterView<?> parent, View view, int pos,
                        long id) {
                    // Every selection updates the shared mMovieId and mPreName that query2, query3
                    // and addRadioButton read.
                    mMovieId = sche.get(pos).getMovie_id();
                    mPreName = sche.get(pos).getTitle();
                    mGalleryName.setText(sche.get(pos).getTitle());

                    // Decodes the cover at the square size from initImg, scales it to the screen
                    // size, and blurs it into the page background.
                    fb.decodeBitmap(sche.get(pos).getCover(), config, new BitmapCallBack() {
                        @Override
                        public void onLoadSuccess(Bitmap bitmap) {
                            CommonUtil.blur(pictureZoom.Zoom(bitmap,
                                    windowManager.getDefaultDisplay().getWidth(),
                                    windowManager.getDefaultDisplay().getHeight()),
                                    mBgLayout);
                        }
                    });

                    // A sale status of "1" shows the rating with the score unit; any other value
                    // shows the wish count with the wants-to-see unit.
                    if ("1".equalsIgnoreCase(sche.get(pos).getSale_status())) {
                        mRates.setText(sche.get(pos).getRates());
                        tv_unit.setText("分");
                    } else {
                        mRates.setText(sche.get(pos).getWish_count());
                        tv_unit.setText("人想看");
                    }
                    mDuration.setText("片长: " + sche.get(pos).getRuntime());
                    mScheAdapter.setmMovie(sche.get(pos));
                    // Loads the date tabs for this film, which go to handler case 3.
                    query2(mMovieId);
                }

                @Override
                public void onNothingSelected(
                        scvngr.levelup.views.gallery.AdapterView<?> arg0) {
                }
            });
        } else {
            mCinemaLayout.setVisibility(View.GONE);
            queryTuan(mCinemaId);
        }
    }

    /**
     * Loads the dates on which the cinema shows a film, sending cinema, film and city ids; an
     * expired token retries through token(4) with mMovieId.
     */
    public void query2(String mvoie_id) {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();

        params.put("token_id", token_id);
        params.put("token", token);
        params.put("cinema_id", mCinemaId);
        params.put("movie_id", mvoie_id);
        params.put("city_id", mCityId);
        Type type = new TypeToken<BaseResponse<CinemaToken>>() {
        }.getType();
        mQueryRequest = SethVolleyUtils.post(AppInterface.cinemaDates(), params, type,
                new Listener<BaseResponse<CinemaToken>>() {
                    @Override
                    public void onResponse(BaseResponse<CinemaToken> response) {
                        if (response.isSuccessed()) {
                            Message msg = new Message();
                            msg.obj = response.getData().getDates();
                            msg.what = 3;
                            mHandler.sendMessage(msg);
                        } else {
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010")
                                    || response.getRet_code().equals("40011")) {
                                token(4);
                            } else {
                                if (Utils.isNotNull(response.getRet_message())) {
                                    Utils.showToast(response.getRet_message());
                                }
                                endLoading();
                            }
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        endLoading();
                    }
                });
    }

    /**
     * Rebuilds the date tabs, one radio button per date, with each button's id equal to its index.
     * The preselected date applies only while name equals preName, that is, while the film opened
     * with is selected.
     */
    public void addRadioButton(List<Date> dates, String name, String preName) {
        int index = 0;
        boolean di;
        try {
            // Clearing both the group and mRadioList keeps their indexes aligned with the new
            // dates list.
            mRadioGroup.removeAllViews();
            mRadioList.clear();
            if (Utils.isNotNull(name)) {
                if (Utils.isEqual(name, preName)) {
                    di = true;
                } else {
                    di = false;
                }
            } else {
                di = false;
            }
            for (index = 0; index < dates.size(); index++) {
                RadioButton myRadioButton = (RadioButton) View.inflate(getContext(), R.layout.rb_cinema_item, null);
                myRadioButton.setId(index);
                if (di) {
                    // With three dates and mRadioDate equal to the second, only the button with id
                    // 1 is checked; once mRadioDate has been cleared to empty, the first button is
                    // checked and mDate is set.
                    if (Utils.isNotNull(mRadioDate)) {
                        if (mRadioDate.equals(dates.get(index).getDate())) {
                            myRadioButton.setChecked(true);
                        }
                    } else {
                        if (index == 0) {
                            myRadioButton.setChecked(true);
                            mDate = dates.get(0).getDate();
                        }
                    }
                } else {
                    if (index == 0) {
                        myRadioButton.setChecked(true);
                        mDate = dates.get(0).getDate();
                    }
                }
                myRadioButton.setText(dates.get(index).getDate_show());
                // Tab text size is converted from 32 pixels to scaled pixels for this device.
                myRadioButton.setTextSize(CommonUtil.px2sp(32, getContext()));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.FILL_PARENT);
                mRadioGroup.addView(myRadioButton, params);
                mRadioList.add(myRadioButton);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the tabs and loads showtimes for one date; an empty or null list changes nothing.
     */
    public void initData2(final List<Date> dates) {
        if (dates == null || dates.size() == 0) {
        } else {
            addRadioButton(dates, name, mPreName);
            boolean di = false;
            // Only for the preselected film does this look for mRadioDate among the dates; on a
            // match it loads that date and clears mRadioDate so that later film changes fall back
            // to the first date.
            if (Utils.isNotNull(mRadioDate) && Utils.isNotNull(name) && Utils.isEqual(name, mPreName)) {
                for (int i = 0; i < dates.size(); i++) {
                    if (mRadioDate.equals(dates.get(i).getDate())) {
                        mDate = dates.get(i).getDate();
                        query3(mDate);
                        mRadioDate = "";
                        di = true;
                        break;
                    }
                }
            } else {
                mDate = dates.get(0).getDate();
                query3(dates.get(0).getDate());
                di = false;
            }
            if (!di) {
                mDate = dates.get(0).getDate();
                query3(dates.get(0).getDate());
            }
            // The listener is attached after the first load, so the initial checked state does not
            // trigger an extra request here.
            mRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // button ids are the indexes into dates
                    if (Utils.isNotNull(dates.get(checkedId).getDate())) {
                        mDate = dates.get(checkedId).getDate();
                        query3(dates.get(checkedId).getDate());
                    }
                }
            });
        }
    }

    /**
     * Loads the showtimes for mMovieId at mCinemaId on one date; success sends the whole
     * CinemaToken to handler case 4, and an expired token retries through token(5) with mDate.
     */
    public void query3(String date) {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();

        params.put("token_id", token_id);
        params.put("token", token);
        params.put("cinema_id", mCinemaId);
        params.put("movie_id", mMovieId);
        params.put("date", date);
        Type type = new TypeToken<BaseResponse<CinemaToken>>() {
        }.getType();
        mQueryRequest = SethVolleyUtils.post(AppInterface.cinemaPlans(), params, type,
                new Listener<BaseResponse<CinemaToken>>() {
                    @Override
                    public void onResponse(BaseResponse<CinemaToken> response) {
                        if (response.isSuccessed()) {
                            Message msg = new Message();
                            msg.obj = response.getData();
                            msg.what = 4;
                            mHandler.sendMessage(msg);
                        } else {
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010")
                                    || response.getRet_code().equals("40011")) {
                                token(5);
                            } else {
                                if (Utils.isNotNull(response.getRet_message())) {
                                    Utils.showToast(response.getRet_message());
                                }
                                endLoading();
                            }
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        endLoading();
                    }
                });
    }

    /**
     * Flattens grouped showtimes into one row per showtime, each row carrying its group's label;
     * two groups of 3 and 2 showtimes give 5 rows. An empty list shows the no-showtimes tips
     * instead.
     */
    public void initData3(List<GroupSchedule> groupSche) {
        mSubScheduel.clear();
        if (groupSche.size() != 0) {
            mListView.setVisibility(View.VISIBLE);
            mGroupLinearLayout.setVisibility(View.GONE);
            for (GroupSchedule grop : groupSche) {
                List<Schedule> sches = grop.getList();
                for (Schedule sche : sches) {
                    SubScheduel sc = new SubScheduel();
                    sc.setLable(grop.getLable());
                    sc.setSche(sche);

                    mSubScheduel.add(sc);
                }
            }
            mScheAdapter.notifyDataSetChanged();
        } else {
            // no showings on this date: offer a link to the next date
            mListView.setVisibility(View.GONE);
            mGroupLinearLayout.setVisibility(View.VISIBLE);
            // Finds mDate's index i in mDates. When it is not the last date, the link names date
            // i+1 and stores i as its tag; with 4 dates and mDate at index 1 the link offers index
            // 2, and at index 3 the link is hidden.
            for (int i = 0; i < mDates.size(); i++) {
                if (mDate.equals(mDates.get(i).getDate())) {
                    if (i != mDates.size() - 1) {
                        mTvGo.setText("点击查看" + mDates.get(i + 1).getDate_show() + "场次");
                        mTvGo.setTag(i);
                        mTvGo.setVisibility(View.VISIBLE);
                        mTvGo.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Checking the next radio button fires the group's listener, which
                                // then loads that date's showtimes.
                                int nextI = Integer.parseInt(v.getTag() + "") + 1;
                                mRadioList.get(nextI).setChecked(true);
                            }
                        });
                    } else {
                        mTvGo.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

    /**
     * Requests a fresh token with the device details and the member passport, or with the default
     * passport when not logged in. It stores the new token pair in AppConfig, then repeats the
     * step named by in: 1 query, 2 queryTuan, 3 querySchedule, 4 query2, 5 query3.
     */
    public void token(final int in) {
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String version = DeviceUtils.getVersionName(getContext());
        String id = DeviceUtils.getDeviceID(getContext());
        String passp = mConfig.getPassort();

        Map<String, String> params = CommonUtil.getParams();
        params.put("stamp", stamp);
        params.put("sign", sign);
        params.put("client_ver", version);
        params.put("device_imei", id);
        params.put("device_os", AppInterface.DEVICE_OS);
        if (Utils.isNotNull(passp)) {
            params.put("member_passport", passp);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }

        Type type = new TypeToken<BaseResponse<RToken>>() {
        }.getType();
        SethVolleyUtils.post(
                AppInterface.pubInit(), params, type,
                new Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        if (response.isSuccessed()) {
                            // Stores the new token pair before the retry, because each query
                            // method reads the token from mConfig.
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            // repeat the request that failed on the stale token
                            if (in == 1) {
                                query(mCinemaId);
                            } else if (in == 2) {
                                queryTuan(mCinemaId);
                            } else if (in == 3) {
                                querySchedule(mCinemaId);
                            } else if (in == 4) {
                                query2(mMovieId);
                            } else if (in == 5) {
                                query3(mDate);
                            }
                        } else {
                            if (Utils.isNotNull(response.getRet_message())) {
                                Utils.showToast(response.getRet_message());
                            }
                            endLoading();
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        endLoading();
                    }
                });
    }


    @Override
    public int getContentViewResource() {
        // Layout that supplies every view id looked up in initComponent.
        return R.layout.cinema_film_detail;
    }

}
