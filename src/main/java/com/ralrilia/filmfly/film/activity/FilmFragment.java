/*
 * Shows the film home screen: a two-page pager of now-playing and upcoming movie lists, a tab bar
 * kept in step with that pager, the current city label, and a popup of banners fetched from the
 * server. initData reads the saved city into mCityId before getWindowData sends it, and
 * getWindowData renews the token through token() and then retries when the server returns one of
 * three listed codes. A location fix whose city differs from the label offers to switch city;
 * confirming posts a city EventMsg, saves the city to the "city" preferences and inserts it into
 * CityTable. EventBus delivers events to onEventMainThread only between onResume and onPause.
 */
package com.ralrilia.filmfly.film.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.MApp;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.adapter.MyFragmentPagerAdapter;
import com.ralrilia.filmfly.base.database.AllCityTable;
import com.ralrilia.filmfly.base.database.CityTable;
import com.ralrilia.filmfly.base.dialog.AlertDialog;
import com.ralrilia.filmfly.base.dialog.CinemaDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.LazyViewPager;
import com.ralrilia.filmfly.base.widget.autoviewpager.AutoScrollViewPager;
import com.ralrilia.filmfly.base.widget.autoviewpager.CirclePageIndicator;
import com.ralrilia.filmfly.film.entity.PubBannerToken;
import com.ralrilia.filmfly.main.CityFragment;
import com.ralrilia.filmfly.main.entity.City;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilmFragment extends BaseQFragment {

    private RadioGroup mRadioGroup;
    private RadioButton mHotRadio;
    private RadioButton mWaitRadio;
    private AutoScrollViewPager mAutoViewPager;
    private CirclePageIndicator mCIndicator;
    private ImageView mChoiceImageView;
    private TextView mCity;
    private CinemaDialog mDialog;
    private LazyViewPager mViewPager;
    private LinearLayout mLayout;
    private SharedPreferences preference;
    private LinearLayout main_film_fragment;
    /**
     * Holds the token and token_id that getWindowData sends and that token() replaces after a
     * successful renewal.
     */
    private AppConfig mConfig;


    /**
     * The arguments Bundle is empty, so every instance reads its state from preferences and the
     * database rather than from arguments.
     */
    public static BaseFragment newInstance() {
        BaseFragment fragment = new FilmFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getNavTitle() {
        return "";
    }

    /**
     * Called by EventBus on the main thread. The two movie messages switch the pager without
     * animation and hide the choice icon. Any other event is treated as a possible city change.
     */
    public void onEventMainThread(EventMsg event) {
        if (event.msg == AppInterface.MSG_MOVIE_PLAYING) {
            if (mChoiceImageView.getVisibility() == View.VISIBLE) {
                mChoiceImageView.setVisibility(View.GONE);
            }
            mViewPager.setCurrentItem(0, false);
            return;
        } else if (event.msg == AppInterface.MSG_MOVIE_UPCOMING) {
            if (mChoiceImageView.getVisibility() == View.VISIBLE) {
                mChoiceImageView.setVisibility(View.GONE);
            }
            mViewPager.setCurrentItem(1, false);
            return;
        }
        // event.data is read as a Bundle keyed "city". The location dialog below posts exactly
        // this shape, so a confirmed switch also updates this fragment's own label while it is
        // registered.
        City city = (City) event.data.get("city");
        if (city != null) {
            mCity.setText(city.getName());
            return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posts MSG_DISCOVER_INDEX each time the fragment becomes visible, including on return
        // from CityFragment or from the background.
        EventBus.getDefault().post(new EventMsg(AppInterface.MSG_DISCOVER_INDEX));
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    /**
     * Message code that the Handler below acts on; it marks a popup response that arrived and
     * succeeded.
     */
    private final int POP_SUCCESS = 0;
    private final int POP_FAIL = 1;
    /**
     * Filled from AllCityTable in initData; the location dialog searches it by exact city name, so
     * a detected city that is not in this list cannot be switched to.
     */
    private List<City> mCityList = new ArrayList<City>();
    private PubBannerToken pubBannerToken;

    @Override
    public void initComponent() {
        mRadioGroup = (RadioGroup) getView().findViewById(R.id.film_tab);
        mHotRadio = (RadioButton) getView().findViewById(R.id.hot_cinema);
        mWaitRadio = (RadioButton) getView().findViewById(R.id.waiting_cinema);
        mAutoViewPager = (AutoScrollViewPager) getView().findViewById(R.id.viewpager);
        mCIndicator = (CirclePageIndicator) getView().findViewById(R.id.indicator);
        mChoiceImageView = (ImageView) getView().findViewById(R.id.iv_choice);
        mCity = (TextView) getView().findViewById(R.id.city);
        mViewPager = (LazyViewPager) getView().findViewById(R.id.film_fragment_content);
        mLayout = (LinearLayout) getView().findViewById(R.id.area_layout);
        main_film_fragment = (LinearLayout) getView().findViewById(R.id.main_film_fragment);
        // The popup is created here, and the POP_SUCCESS branch of mHandler calls it without a
        // null check, so this must run before any popup response arrives.
        popWindow = new MyPopWindow(getActivity(),this);

    }

    @Override
    public void initData() {
        mConfig = AppConfig.getAppConfig(getContext());
        // 城市数据
        mCityList = AllCityTable.find(this.getContext());
        // Must run before getWindowData, because it sets mCityId from the saved city; without it
        // the request would send an empty city_id.
        initViewData();
        initViewPage();
        // Location is only started while CommonUtil.mFlag is false, so no switch prompt appears
        // once that flag is set elsewhere.
        if(!CommonUtil.mFlag) {
            initBaiduLoc();
        }
        getWindowData();
    }
    /**
     * Empty until initViewData copies the saved id into it; with no saved city it becomes "0", the
     * default passed to getString.
     */
    private String mCityId="";

    /**
     * Requests the popup banners for the current city with the stored token. A success is handed
     * to mHandler, and a rejected token leads to token(), which calls this method again after the
     * renewal. Network errors are ignored.
     */
    public void getWindowData(){
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();

        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("city_id", mCityId);

        mQueryRequest = SethVolleyUtils.post(
                AppInterface.pubPopup(),
                params,
                new TypeToken<BaseResponse<PubBannerToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<PubBannerToken>>() {

                    @Override
                    public void onResponse(BaseResponse<PubBannerToken> response) {
                        // The payload goes through mHandler rather than being used directly, so
                        // the popup display stays in the Handler callback.
                        if (response.isSuccessed()) {
                            Message message = new Message();
                            message.what = POP_SUCCESS;
                            message.obj = response.getData();
                            mHandler.sendMessage(message);
                        } else {
                            // Any of these three return codes triggers token(). If the renewal
                            // succeeds, getWindowData runs again with the new token. Every other
                            // failure shows the server's message as a toast.
                            if(response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")){
                                token();
                            }else if(response.getRet_code().equals("20004")) {
                                Utils.showToast(response.getRet_message());
                            }else {
                                Utils.showToast(response.getRet_message());
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {

                    }
                }, false);
    }


    MyPopWindow popWindow = null;

    /*
     * Handler.Callback的匿名类实例，根据Message中的what进行操作
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        // The Handler is built without an explicit Looper, so it runs on the thread that
        // constructs the fragment. Returning false lets Handler.handleMessage also run after this
        // callback.
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case POP_SUCCESS:
                    pubBannerToken = (PubBannerToken) msg.obj;
                    // The popup is shown only when the list is present and has at least one entry;
                    // it is anchored to the root layout main_film_fragment.
                    if(pubBannerToken.getList() != null && pubBannerToken.getList().size() != 0){
                        popWindow.setPubBannerToken(pubBannerToken);
                        popWindow.showPopupWindow(main_film_fragment);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    public void readCity() {

    }
    // 百度地图定位
    private LocationClient mLocationClient = null;
    /**
     * Both stay 0 until a fix arrives. They are stored as float, which narrows the double
     * coordinates, and are saved together with a confirmed city.
     */
    private float lng = 0f;// 经度
    private float lat = 0f;// 纬度

    /**
     * The LocationClient comes from the application object rather than being created here. The
     * listener is registered before start() and requestLocation(), so the first fix reaches it.
     */
    private void initBaiduLoc() {
        mLocationClient = ((MApp)MApp.getInstance()).getLocationClient();
        mLocationClient.registerLocationListener(locationListener);
        mLocationClient.start();
        mLocationClient.requestLocation();
    }

    /**
     * Records the coordinates of each non-null fix. When the fix carries a city name, the name is
     * compared with the label and the user is offered a switch. The listener then detaches itself,
     * so at most one city prompt appears per registration.
     */
    public BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                lat = (float) location.getLatitude();
                lng = (float) location.getLongitude();

                if (location.getCity() != null) {
                    // Drops the last character of the reported city name before comparing; for
                    // example, a four-character name becomes its first three characters, which
                    // must then match the label and the names in mCityList.
                    final String result = location.getCity().substring(0, location.getCity().length() - 1);
                    // If the trimmed name already matches the displayed city, no dialog is shown.
                    if (result.equals(mCity.getText().toString().trim())) {
                        ;
                    } else {
                        new AlertDialog(getContext()).builder()
                                .setTitle("提示")
                                .setMsg("定位到您当前所在城市在" + result + ",是否切换?")
                                .setPositiveButton("确认",
                                        new View.OnClickListener() {
                                            // Kept on the listener object, so once a click sets
                                            // it, later clicks on the same dialog reuse that
                                            // value.
                                            City city;

                                            @Override
                                            public void onClick(View v) {
                                                // 根据城市名称.
                                                // 更新
                                                for (City f : mCityList) {
                                                    if (result.equals(f.getName())) {
                                                        city = f;
                                                        break;
                                                    }
                                                }
                                                // No matching city in the local list only produces a
                                                // toast; preferences and the label are left
                                                // unchanged.
                                                if (city == null) {
                                                    Utils.showToast("该城市未有支持的影院");
                                                } else {
                                                    Bundle b = new Bundle();
                                                    b.putSerializable("city", city);
                                                    // 发送出去
                                                    EventMsg e = new EventMsg(
                                                            1, b);
                                                    EventBus.getDefault()
                                                            .post(e);
                                                    // 更新
                                                    SharedPreferences.Editor preference = getContext()
                                                            .getSharedPreferences(
                                                                    "city",
                                                                    0).edit();
                                                    preference.putString("id",
                                                            city.getId());
                                                    preference.putString(
                                                            "cityName",
                                                            city.getName());
                                                    preference.putString(
                                                            "fetter",
                                                            city.getFletter());
                                                    preference.putFloat("lng", lng);
                                                    preference.putFloat("lat", lat);
                                                    preference.commit();

                                                    // Also records the chosen city in CityTable through
                                                    // the insert call.
                                                    CityTable.insert(getContext(),
                                                            city);
                                                }

                                            }
                                        })
                                .setNegativeButton("取消", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                })

                                .show();
                    }
                    // 注销定位监听器
                    mLocationClient
                            .unRegisterLocationListener(locationListener);
                    if (mLocationClient != null) {
                        mLocationClient.stop();
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // Detaches this listener and stops the shared client if initBaiduLoc ran; when location
        // was skipped, mLocationClient is still null and nothing is done.
        if (null != mLocationClient) {
            mLocationClient.unRegisterLocationListener(locationListener);
            mLocationClient.stop();
        }
        super.onDestroy();
    }


    /**
     * Page 0 is HotMovieFragment and page 1 is WaitingCinemaFragment. These indices are the ones
     * used by onEventMainThread, the tab listener and the page-change listener. Child fragments
     * are managed by getChildFragmentManager.
     */
    public void initViewPage() {

        List<BaseFragment> fragments = new ArrayList<BaseFragment>();
        fragments.add(new HotMovieFragment());
        fragments.add(new WaitingCinemaFragment());

        MyFragmentPagerAdapter tabAdapter = new MyFragmentPagerAdapter(
                getChildFragmentManager(), fragments);
        mViewPager.setAdapter(tabAdapter);
        mViewPager.setOffscreenPageLimit(0);
        mViewPager.setCurrentItem(0);
    }

    /**
     * Reads the saved city: the id falls back to "0" and the name to empty. The label is
     * overwritten only when a name is stored, so the layout's default text stays on first launch.
     */
    public void initViewData() {
        SharedPreferences mCityPreference = getActivity().getSharedPreferences(
                "city", 0);
        String cityId = mCityPreference.getString("id", "0");
        String cityName = mCityPreference.getString("cityName", "");
        String letter = mCityPreference.getString("letter", "");
        mCityId = cityId;
        if (!Utils.isNull(cityName))
            mCity.setText(cityName);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume means events posted while the fragment is
        // paused are not delivered to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    public void setListener() {
        // Tapping the area layout opens the city picker as a new fragment.
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BaseFragment option = CityFragment.newInstance();
                startFragment(option);

            }
        });

        mChoiceImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Moves the pager to the page that matches the checked tab without animation. The choice
        // icon is shown only for cinema_film and hidden for the other two tabs.
        mRadioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.cinema_film) {
                            if (mChoiceImageView.getVisibility() == View.GONE) {
                                mChoiceImageView.setVisibility(View.VISIBLE);
                            }
                            mViewPager.setCurrentItem(2, false);
                        } else if (checkedId == R.id.waiting_cinema) {

                            if (mChoiceImageView.getVisibility() == View.VISIBLE) {
                                mChoiceImageView.setVisibility(View.GONE);
                            }
                            mViewPager.setCurrentItem(1, false);
                        } else if (checkedId == R.id.hot_cinema) {
                            if (mChoiceImageView.getVisibility() == View.VISIBLE) {
                                mChoiceImageView.setVisibility(View.GONE);
                            }
                            mViewPager.setCurrentItem(0, false);
                        }

                    }
                });
        // Keeps the tabs in step when the user swipes: each selected page index checks the
        // matching radio button, which calls the tab listener above.
        mViewPager.setOnPageChangeListener(new LazyViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                switch (arg0) {
                    case 0:
                        mRadioGroup.check(R.id.hot_cinema);
                        break;
                    case 1:
                        mRadioGroup.check(R.id.waiting_cinema);
                        break;
                    case 2:
                        mRadioGroup.check(R.id.cinema_film);
                        break;

                }
            }
        });
    }

    @Override
    public int getContentViewResource() {
        return R.layout.main_film_fragment;
    }

    /**
     * Requests a fresh token from the init endpoint using a timestamp, a signature, the app
     * version, the device id and the member passport. On success it stores the new token and
     * token_id in AppConfig and retries getWindowData. Failures are ignored.
     */
    public void token(){
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();

        String client_ver = DeviceUtils.getVersionName(getContext());
        String device_imei = DeviceUtils.getDeviceID(getContext());
        String member_passport = mConfig.getPassort();

        Map<String, String> params = CommonUtil.getParams();

        params.put("stamp", stamp);
        params.put("sign", sign);

        params.put("client_ver", client_ver);
        params.put("device_imei", device_imei);
        params.put("device_os", AppInterface.DEVICE_OS);

        // A missing stored passport is replaced by the fixed AppInterface.MEMBER_PASSPORT, so the
        // request always carries the field.
        if (Utils.isNotNull(member_passport)) {
            params.put("member_passport", member_passport);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }

        SethVolleyUtils.post(
                AppInterface.pubInit(),
                params,
                new TypeToken<BaseResponse<RToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        if (response.isSuccessed()) {
                            // The new values are stored before getWindowData runs, so the retry
                            // sends them.
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            getWindowData();
                        } else {

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {

                    }
                });
    }
    @Override
    public boolean onBackPressed() {
        // Closes a visible dialog first, then still defers to the base class for the back-press
        // result.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
        }
        return super.onBackPressed();
    }
}
