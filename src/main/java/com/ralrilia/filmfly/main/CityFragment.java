/*
 * Lets the user pick a city from four sources: the located current city, recently picked cities, a
 * hot-city grid and a full letter-indexed list. After picking, it records the choice and leaves
 * the screen. initCityList starts a Handler chain: QUARY_HOT loads the hot grid and queues
 * QUARY_LIST, whose response posts INIT_CITY; that starts a worker thread which trims, stores and
 * sorts the cities and builds the side-bar letters, then returns the sorted list with
 * INIT_CITY_SUCC. Clicks are ignored until that message sets isLoadCitysucc, and every pick ends
 * in jumpMain, which saves history and preferences, posts an EventBus event and finishes the
 * fragment.
 */
package com.ralrilia.filmfly.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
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
import com.baidu.location.LocationClientOption;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.MApp;
import com.ralrilia.filmfly.base.activity.BaseQFragmentEventBus;
import com.ralrilia.filmfly.base.database.AllCityTable;
import com.ralrilia.filmfly.base.database.CityTable;
import com.ralrilia.filmfly.base.dialog.FullSearchCityDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.CharacterParser;
import com.ralrilia.filmfly.base.widget.ClearEditText;
import com.ralrilia.filmfly.base.widget.MyGridView;
import com.ralrilia.filmfly.base.widget.SideBar;
import com.ralrilia.filmfly.main.adapter.CityAdapter;
import com.ralrilia.filmfly.main.adapter.GridViewAdapter;
import com.ralrilia.filmfly.main.adapter.SearchAdapter;
import com.ralrilia.filmfly.main.entity.City;
import com.ralrilia.filmfly.main.entity.NewComparator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityFragment extends BaseQFragmentEventBus {
    private TextView mCurrentCity, mLast1, mLast2;
    private ClearEditText mClear;
    private Thread mThread = null;
    private ListView mListView;
    private List<City> mCityList;
    /**
     * Last location fix, written by locationListener and saved by jumpMain; both stay 0 when no
     * fix has arrived.
     */
    private float lat, lng;
    private SharedPreferences mShare;
    private LinearLayout mLast, city_ll_page;
    private AppConfig mConfig;
    private TextView mCancel;
    private MyGridView mGridView;
    private List<City> myCityList1;
    private List<City> mGridList;
    private GridViewAdapter mGridAdapter;
    private CharacterParser mParser;
    private ListView mDialogListView;
    private SearchAdapter mSearchAdapter;
    private FullSearchCityDialog mSearchDialog;
    private View view;
    private SharedPreferences preference;
    private City selectCity;
    private TextView mCityEditText;
    private ProgressDialog mDialog;
    private CityAdapter mAdapter;
    private TextView mDialogView;
    private SideBar mSideBar;
    /**
     * Message codes for the handler, which runs the load steps in this order: QUARY_HOT,
     * QUARY_LIST, INIT_CITY, then INIT_CITY_SUCC.
     */
    private static final int QUARY_HOT = 1001, QUARY_LIST = 1002;
    private static final int INIT_CITY = 1003;
    private static final int INIT_CITY_SUCC = 1004;
    /**
     * Side-bar index entries in display order: the hot entry added by queryHot, then each distinct
     * uppercase first letter found by the worker thread.
     */
    private ArrayList<String> mSortCity;
    private List<City> mHistoryGridList = new ArrayList<City>();
    /**
     * Set only by INIT_CITY_SUCC; every click handler that reads mCityList or the grid returns
     * early while it is false.
     */
    private boolean isLoadCitysucc = false;
    private LocationClient mLocationClient = null;
    /**
     * Keeps the worker loop in start() running; the loop body clears it, so each thread processes
     * its batch once.
     */
    private boolean mWorking = true;

    public static BaseFragment newInstance() {
        CityFragment fragment = new CityFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Builds myCityList1 into the sorted list off the main thread. A new thread is created only
     * when there is none or the previous one has finished. myCityList1 must already be set by the
     * INIT_CITY message.
     */
    public void start() {
        mWorking = true;
        if (mThread == null || !mThread.isAlive()) {
            mThread = new Thread(new Runnable() {
                public void run() {
                    while (mWorking) {
                        for (City city : myCityList1) {
                            // Drops the last character of every name in place, for example a
                            // four-character name becomes three. Because the sorted copy shares
                            // these City objects, the names shown and matched later are the
                            // trimmed ones.
                            city.setName(city.getName().substring(0, city.getName().length() - 1));
                            AllCityTable.insert(MApp.getInstance(), city);
                        }
                        // mCityList was cleared in query() before this thread began; the main
                        // thread adds this batch to it, sorted by NewComparator.
                        final List<City> sorted = new ArrayList<City>(myCityList1);
                        // Sorts a copy, so myCityList1 keeps the server order while the list and
                        // the letter index follow NewComparator.
                        Collections.sort(sorted, new NewComparator());
                        for (City city : sorted) {
                            // Letters are collected in sorted order and each appears once. If the
                            // cities sort as b, B, c, then mSortCity gains B and then C after any
                            // hot entry.
                            String firstName = city.getFletter().toUpperCase();
                            if (!mSortCity.contains(firstName))
                                mSortCity.add(firstName);
                        }
                        mWorking = false;
                        // Reads the field once because onDestroy and the back button set handler
                        // to null from the main thread; the null check and the send then use the
                        // same reference, and the result is dropped if the screen is closing.
                        Handler h = handler;
                        if (h != null)
                            h.sendMessage(h.obtainMessage(INIT_CITY_SUCC, sorted));
                    }
                }
            });
            mThread.start();
        }
    }

    /**
     * Clears mWorking so the loop will not repeat, interrupts a live thread and drops the
     * reference so a later start() builds a new one.
     */
    public void stop() {
        if (mWorking) {
            mWorking = false;
        }
        if (mThread != null && mThread.isAlive()) {
            mThread.interrupt();
            mThread = null;
        }
    }

    @Override
    public void initComponent() {
        mCityEditText = (TextView) getView().findViewById(R.id.city_et);
        mListView = (ListView) getView().findViewById(R.id.city_list_tv);
        mSideBar = (SideBar) getView().findViewById(R.id.side);
        mDialogView = (TextView) getView().findViewById(R.id.dialog);
        city_ll_page = (LinearLayout) getView().findViewById(R.id.city_ll_page);

    }

    /**
     * Starts location first so the current-city label can fill in while the city requests run,
     * then builds the list and queues the first request.
     */
    @Override
    public void initData() {
        showNavBar();
        mConfig = AppConfig.getAppConfig(getContext());
        initBaiduLoc();
        mParser = CharacterParser.getInstance();
        mShare = getActivity().getSharedPreferences("city", Activity.MODE_PRIVATE);
        mShare.getString("cityName", "");
        mSideBar.setTextView(mDialogView);
        // Keeps row children from taking focus so taps on a row reach the list's item click
        // listener.
        mListView.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
        initCityList();
    }

    /**
     * Uses the location client shared through MApp. The listener must be registered before start
     * and requestLocation so the first fix is delivered; onDestroy undoes both.
     */
    private void initBaiduLoc() {
        mLocationClient = ((MApp)MApp.getInstance()).getLocationClient();
        mLocationClient.registerLocationListener(locationListener);
        mLocationClient.start();
        mLocationClient.requestLocation();
    }


    /**
     * 设置定位的相关配置
     */
    public void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系
        int span = 1000;
        option.setScanSpan(span);//可选，默认0，即仅定位一次，设置发起连续定位请求的间隔需要大于等于1000ms才是有效的
        option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
        option.setOpenGps(true);//可选，默认false,设置是否使用gps
        option.setLocationNotify(true);//可选，默认false，设置是否当GPS有效时按照1S/1次频率输出GPS结果
        option.setIsNeedLocationDescribe(true);//可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
        option.setIsNeedLocationPoiList(true);//可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList里得到
        option.setIgnoreKillProcess(false);//可选，默认true，定位SDK内部是一个SERVICE，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认杀死
        option.SetIgnoreCacheException(false);//可选，默认false，设置是否收集CRASH信息，默认收集
        option.setEnableSimulateGps(false);//可选，默认false，设置是否需要过滤GPS仿真结果，默认需要

        mLocationClient.setLocOption(option);
    }

    @Override
    public void onDestroy() {
        // Stops the worker and removes any queued INIT_CITY_SUCC, then nulls the handler so a
        // worker that is still running skips its final send.
        stop();
        if (handler != null) {
            handler.removeMessages(INIT_CITY_SUCC);
            handler = null;
        }
        mLocationClient.stop();
        mLocationClient.unRegisterLocationListener(locationListener);
        super.onDestroy();
    }

    @Override
    public void setListener() {
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(v);
                // Same teardown as onDestroy, done before finishFragment so a late list result
                // cannot update views that are leaving.
                if (handler != null) {
                    handler.removeMessages(INIT_CITY_SUCC);
                    handler = null;
                }
                stop();
                finishFragment();
            }
        });

        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                if(s.equals("热门")){
                    mListView.setSelection(0);
                    return;
                }
                if (mCityList != null) {
                    // getPositionForSection returns an adapter index. The header occupies list
                    // position 0, so the list position is one higher; adapter index 5 becomes list
                    // position 6.
                    int position = mAdapter.getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        mListView.setSelection(position+1);
                    }
                }

            }
        });
        //点击搜索按钮
        mCityEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog and view are built on every tap, and initViewDialog rebinds the
                // search fields to the newest one.
                mSearchDialog = new FullSearchCityDialog(getContext());
                mSearchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                view = View.inflate(getContext(), R.layout.full_dilaog, null);
                mSearchDialog.setContentView(view);
                mSearchDialog.show();
                //初始化视图
                initViewDialog(view);
            }
        });
        //点击定位城市
        mCurrentCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty label means no fix has named a city yet, so there is nothing to match.
                if (Utils.isNull(mCurrentCity.getText()
                        .toString().trim())) {
                    return;
                }
                // mCityList stays empty until INIT_CITY_SUCC, so taps are ignored until then.
                if (!isLoadCitysucc) {
                    return;
                }
                // Location names are trimmed by one character in locationListener, just as list
                // names are in start(), so the two can compare equal. When nothing matches,
                // selectCity keeps its previous value and jumpMain shows a toast if that value is
                // null.
                for (City cityName : mCityList) {
                    if (mCurrentCity.getText().toString().trim()
                            .equals(cityName.getName())) {
                        selectCity = cityName;
                        break;
                    }
                }
                jumpMain();
            }
        });
        mGridView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        if (!isLoadCitysucc) {
                            return;
                        }
                        // The grid holds the hot cities from queryHot, which are not trimmed by
                        // the worker thread.
                        selectCity = (City) mGridAdapter.getItem(position);
                        jumpMain();
                    }
                });
        mLast1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNull(mLast1.getText().toString()
                        .trim())) {
                    return;
                }
                if (!isLoadCitysucc) {
                    return;
                }
                // History labels come from CityTable and are matched by name against the loaded
                // list; no match leaves selectCity as it was.
                for (City cityName : mCityList) {
                    if (mLast1.getText().toString().trim().equals(cityName.getName())) {
                        selectCity = cityName;
                        break;
                    }
                }
                jumpMain();
            }
        });
        mLast2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNull(mLast2.getText().toString()
                        .trim())) {
                    return;
                }
                if (!isLoadCitysucc) {
                    return;
                }
                for (City cityName : mCityList) {
                    if (mLast2.getText().toString().trim()
                            .equals(cityName.getName())) {
                        selectCity = cityName;
                        break;
                    }
                }
                jumpMain();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (!isLoadCitysucc) {
                    return;
                }
                if (mCityList == null || mCityList.size() == 0) {
                    return;
                }
                // Position 0 is the header view, so list rows map to adapter index position - 1;
                // position 3 selects adapter item 2.
                if (position == 0) {
                    return;
                }
                selectCity = (City) mAdapter.getItem(position - 1);
                jumpMain();
            }
        });
    }

    public BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Runs once per fix. The coordinates are narrowed to float to match what jumpMain
            // stores.
            lat = (float) bdLocation.getLatitude();
            lng = (float) bdLocation.getLongitude();
            if (bdLocation.getCity() != null) {
                mCurrentCity.setVisibility(View.VISIBLE);
                // Removes the last character of the reported city name so it matches the trimmed
                // names in mCityList; a four-character name shows as three.
                mCurrentCity.setText(bdLocation.getCity().substring(0, bdLocation.getCity().length() - 1));
            } else {
                mCurrentCity.setVisibility(View.INVISIBLE);
            }
            // Stopping after the first fix makes this a one-time lookup, so the label does not
            // change after the user sees it.
            mLocationClient.stop();
        }
    };

    /**
     * Binds the search views from the inflated dialog layout and gives the adapter an empty list,
     * so results appear only after typing.
     */
    public void initViewDialog(View view) {
        mCancel = (TextView) view.findViewById(R.id.cancel);
        mClear = (ClearEditText) view.findViewById(R.id.edit_city_et);
        mDialogListView = (ListView) view.findViewById(R.id.search_city);
        List<City> mList = new ArrayList<City>();
        mSearchAdapter = new SearchAdapter(getContext(), mList);
        mDialogListView.setAdapter(mSearchAdapter);
        setListenerDialog();

    }

    public void setListenerDialog() {
        mClear.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // 根据输入的内容模糊查询城市列表，并填充到ListView中
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Picks from the filtered list, then closes the dialog after jumpMain has recorded the
        // choice and finished the fragment.
        mDialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                selectCity = (City) mSearchAdapter.getItem(position);
                jumpMain();
                if (mSearchDialog.isShowing())
                    mSearchDialog.dismiss();
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchDialog.isShowing())
                    mSearchDialog.dismiss();
            }
        });
    }


    /**
     * Creates the list, the letter index and the adapter before any request runs, so the handler
     * callbacks always find them. The header must be added before setAdapter, and QUARY_HOT starts
     * the load chain.
     */
    public void initCityList() {
        mCityList = new ArrayList<City>();
        mSortCity = new ArrayList<String>();
        mAdapter = new CityAdapter(CityFragment.this, mCityList);
        mListView.addHeaderView(initHeadView());
        mListView.setAdapter(mAdapter);
        handler.sendEmptyMessage(QUARY_HOT);
    }

    /**
     * Inflates the header and reads pick history from CityTable. A null result hides the whole
     * history block. One or two entries fill that many labels; any other count keeps the block
     * visible but hides both labels.
     */
    public View initHeadView() {
        View view = View.inflate(getContext(), R.layout.headview, null);
        mCurrentCity = (TextView) view.findViewById(R.id.current_city);
        mGridView = (MyGridView) view.findViewById(R.id.gv_city);
        mLast = (LinearLayout) view.findViewById(R.id.lastest);
        mLast1 = (TextView) view.findViewById(R.id.lastest_city1);
        mLast2 = (TextView) view.findViewById(R.id.lastest_city2);
        mGridList = new ArrayList<City>();
        mGridAdapter = new GridViewAdapter(getContext(), mGridList);
        mGridView.setAdapter(mGridAdapter);
        List<City> myCityList = CityTable.find(getContext());
        mHistoryGridList.clear();
        if (myCityList != null) {
            mLast.setVisibility(View.VISIBLE);
            mHistoryGridList.addAll(myCityList);
            if (mHistoryGridList.size() == 1) {
                mLast1.setVisibility(View.VISIBLE);
                mLast2.setVisibility(View.GONE);
                mLast1.setText(mHistoryGridList.get(0).getName());
            } else if (mHistoryGridList.size() == 2) {
                mLast1.setVisibility(View.VISIBLE);
                mLast2.setVisibility(View.VISIBLE);
                mLast1.setText(mHistoryGridList.get(0).getName());
                mLast2.setText(mHistoryGridList.get(1).getName());
            } else {
                mLast1.setVisibility(View.GONE);
                mLast2.setVisibility(View.GONE);
            }
        } else {
            mLast.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Built with the constructing thread's looper. handleMessage drives each load step and the
     * final view update, including adding the worker's result to mCityList.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case QUARY_HOT:
                    queryHot();
                    break;
                case QUARY_LIST:
                    query();
                    break;
                case INIT_CITY:
                    // Saves the server's full city list for the worker thread, then starts it;
                    // mWorking is raised first so the loop body runs.
                    RToken rTn3 = (RToken) msg.obj;
                    List<City> cityList3 = rTn3.getCity();
                    myCityList1 = cityList3;
                    mWorking = true;
                    start();
                    break;
                case INIT_CITY_SUCC:
                    // The worker's sorted batch is added to a list that query() cleared, so
                    // mCityList holds exactly one sorted copy.
                    mCityList.addAll((List<City>) msg.obj);
                    endLoading();
                    mWorking = false;
                    // Hides the loading area, then refreshes both adapters and hands the collected
                    // letters to the side bar.
                    city_ll_page.setVisibility(View.GONE);
                    isLoadCitysucc = true;
                    mAdapter.notifyDataSetChanged();
                    mGridAdapter.notifyDataSetChanged();
                    mSideBar.setIndexText(mSortCity);
                    break;
            }

        }
    };

    /**
     * Shows loading and posts the token pair to the hot-city endpoint; the loading indicator stays
     * up until the full list arrives or a step fails.
     */
    private void queryHot() {
        startLoading();
        Map<String, String> params = AppInterface.getParams();
        String token = mConfig.getToken();
        params.put("token_id", mConfig.getToken_id());
        params.put("token", token);
        mQueryRequest = SethVolleyUtils.post(AppInterface.pubCityHot(), params, (new TypeToken<BaseResponse<RToken>>() {
        }).getType(), new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                if (response.isSuccessed()) {
                    // Clears the grid first so a repeated call does not duplicate entries. Each
                    // hot city is also stored in AllCityTable.
                    mGridList.clear();
                    RToken token = response.getData();
                    List<City> cityList = token.getCity();
                    if (cityList != null)
                    for (City city : cityList) {
                        AllCityTable.insert(getContext(), city);
                    }
                    // The hot index entry is added only when at least one hot city came back,
                    // which keeps the side bar from jumping to an empty grid.
                    if (cityList != null && cityList.size() > 0) {
                        mSortCity.add("热门");
                        mGridList.addAll(cityList);
                    }
                    mGridAdapter.notifyDataSetChanged();
                    // The full list is requested only after a successful hot reply.
                    handler.sendEmptyMessage(QUARY_LIST);
                } else {
                    // These three return codes send the request through token(). Any other failure
                    // shows the server message and ends loading, which stops the chain.
                    if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                        token();
                    } else {
                        Utils.showToast(response.getRet_message());
                        endLoading();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                endLoading();
            }

        });
    }

    /**
     * Requests the full city list. token() also calls it directly, after it has stored a new
     * token.
     */
    private void query() {
        Map<String, String> params = AppInterface.getParams();
        String token = mConfig.getToken();
        params.put("token_id", mConfig.getToken_id());
        params.put("token", token);
        mQueryRequest = SethVolleyUtils.post(AppInterface.pubCityList(), params,
                (new TypeToken<BaseResponse<RToken>>() {
                }).getType(), new Response.Listener<BaseResponse<RToken>>() {
            public void onResponse(BaseResponse<RToken> response) {
                if (response.isSuccessed()) {
                    // Cleared here so INIT_CITY_SUCC refills the list from empty. The adapter
                    // shows it empty until then.
                    mCityList.clear();
                    // The reply is passed back through the handler as INIT_CITY so the worker
                    // thread is started from handleMessage.
                    Message message = new Message();
                    message.what = INIT_CITY;
                    message.obj = response.getData();
                    handler.sendMessage(message);
                } else {
                    // Same return-code handling as queryHot. A successful token() then calls
                    // query() again, not queryHot.
                    if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                        token();
                    } else {
                        Utils.showToast(response.getRet_message());
                        endLoading();
                    }
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                endLoading();
            }
        });
    }


    /**
     * Returns the index in mCityList of the first city whose first letter, uppercased, equals
     * sortKey, or -1 when nothing matches or mCityList is null. The arrays argument is not read.
     */
    public int findIndexBySortKey(List<City> arrays, String sortKey) {
        if (mCityList != null) {
            for (int i = 0; i < mCityList.size(); i++) {
                if (sortKey.equals(mCityList.get(i).getFletter().toUpperCase())) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.city_fragment;
    }

    @Override
    public String getNavTitle() {
        return "选择城市";
    }

    @Override
    public void onEventMainThread(EventMsg msg) {

    }


    /**
     * Central exit for every pick. A null selectCity only shows a toast and keeps the screen open.
     * Otherwise it adds the city to CityTable history, which feeds initHeadView, and posts
     * EventMsg code 1 with the city in a bundle.
     */
    private void jumpMain() {
        if (selectCity == null) {
            Utils.showToast("该城市未有支持的影院");
            return;
        } else {
            CityTable.insert(getContext(), selectCity);
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("city", selectCity);
        EventMsg msg = new EventMsg(1, bundle);
        EventBus.getDefault().post(msg);
        // Stores the pick in the "city" preferences, including the last fix, which is 0 when no
        // location arrived.
        mShare = getContext().getSharedPreferences("city",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor city = mShare.edit();
        city.putString("id", selectCity.getId());
        city.putString("cityName", selectCity.getName());
        city.putString("fetter", selectCity.getFletter());
        city.putFloat("lng", lng);
        city.putFloat("lat", lat);
        city.commit();
        preference = getContext().getSharedPreferences("laucher",
                Activity.MODE_PRIVATE);
        // first_laucher is false until the first completed pick. Only then is MainFragment
        // started, with CommonUtil.mFlag true; later picks set mFlag false and only close this
        // screen.
        boolean isLaucher = preference.getBoolean("first_laucher", false);
        if (!isLaucher) {
            CommonUtil.mFlag = true;
            startFragment(MainFragment.newInstance());
        } else {
            CommonUtil.mFlag = false;
        }
        SharedPreferences.Editor lau = preference.edit();
        lau.putBoolean("first_laucher", true);
        lau.commit();
        // Drops any queued list result and stops the worker before finishing, so nothing updates
        // this fragment after it closes.
        handler.removeMessages(INIT_CITY_SUCC);
        stop();
        finish(CityFragment.class,CityFragment.class);
    }


    /**
     * Matches cities whose name contains the input, or whose mParser.getSelling form contains it.
     * Empty input gives an empty list. Because it searches mCityList, nothing matches until the
     * full list has loaded.
     */
    private void filterData(String filterStr) {
        List<City> filterDataList = new ArrayList<City>();
        if (Utils.isNull(filterStr)) {
            filterDataList.clear();
        } else {
            filterDataList.clear();
            for (City sortModel : mCityList) {
                String name = sortModel.getName();
                if (name.indexOf(filterStr.toString()) != -1
                        || mParser.getSelling(name).contains(filterStr.toString())) {
                    filterDataList.add(sortModel);
                }
            }
        }
        // 根据a-z进行排序
        Collections.sort(filterDataList, new NewComparator());
        mSearchAdapter.updateListView(filterDataList);
    }


    /**
     * Requests a fresh token with the stored member passport, or the default one when none is
     * stored. On success it saves token and token id and reruns query(); failures end loading.
     */
    public void token() {
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String client_ver = DeviceUtils.getVersionName(getContext());
        String device_imei = DeviceUtils.getDeviceID(getContext());
        String member_passaport = mConfig.getPassort();
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("stamp", stamp);
        params.put("sign", sign);
        params.put("client_ver", client_ver);
        params.put("device_imei", device_imei);
        params.put("device_os", AppInterface.DEVICE_OS);
        // The stored passport is used when present; otherwise AppInterface.MEMBER_PASSPORT is
        // sent.
        if (Utils.isNotNull(member_passaport)) {
            params.put("member_passport", member_passaport);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), params, (new TypeToken<BaseResponse<RToken>>() {
                }).getType(), new Response.Listener<BaseResponse<RToken>>() {
                    public void onResponse(BaseResponse<RToken> response) {
                        if (response.isSuccessed()) {
                            // Both values are saved to mConfig before query() runs, because
                            // query() reads the token pair from mConfig.
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            query();
                        } else {
                            endLoading();
                        }
                    }
                },
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        endLoading();
                    }
                });
    }
}
