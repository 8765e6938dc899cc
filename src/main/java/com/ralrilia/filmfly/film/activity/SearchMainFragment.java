/*
 * Hosts a two-page pager, with the activities page at index 0 and the search page at index 1,
 * under a radio group, and shows the current city name at the top. initData loads the app config,
 * fills the city label from the "city" shared preferences, then builds the pager. setListener
 * keeps the radio group and the pager in step in both directions and opens CityFragment when the
 * city area is tapped. City changes made elsewhere arrive as event-bus messages and update the
 * label without reloading the pages.
 */
package com.ralrilia.filmfly.film.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.baidu.location.LocationClient;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.activities.activity.ActivitiesFragment;
import com.ralrilia.filmfly.base.activity.BaseQFragmentEventBus;
import com.ralrilia.filmfly.base.adapter.MyFragmentPagerAdapter;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.widget.LazyViewPager;
import com.ralrilia.filmfly.main.CityFragment;
import com.ralrilia.filmfly.main.entity.City;
import com.ralrilia.filmfly.search.activity.SearchFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title : SearchMainFragment.java
 * @Description: 活动/搜索Fragment
 */

public class SearchMainFragment extends BaseQFragmentEventBus {


    private LinearLayout mLayout;
    private TextView mCity;

    private RadioGroup mRadioGroup;
    private RadioButton mActivitiesRadio;
    private RadioButton mFilmRadio;
    private LazyViewPager mViewPager;

    private AppConfig mConfig;
    private List<City> mCityList = new ArrayList<City>();
    private LocationClient mLocationClient = null;
    private float lng = 0;
    private float lat = 0;

    /**
     * The arguments bundle is empty; this fragment takes no parameters.
     */
    public static BaseFragment newInstance() {
        BaseFragment f = new SearchMainFragment();
        Bundle bundle = new Bundle();
        f.setArguments(bundle);
        return f;
    }

    /*
    * 事件总线通知
    * */
    @Override
    public void onEventMainThread(EventMsg msg) {
        // Only messages whose data map holds a "city" entry change the label; any other message
        // leaves it as it is.
        City city = (City) msg.data.get("city");
        if (city != null) {
            mCity.setText(city.getName());
        }
    }

    /**
     * 初始化控件
     */
    @Override
    public void initComponent() {
        mCity = (TextView) getView().findViewById(R.id.city);
        mRadioGroup = (RadioGroup) getView().findViewById(R.id.search_tab);
        mActivitiesRadio = (RadioButton) getView().findViewById(R.id.activities_radio);
        mFilmRadio = (RadioButton) getView().findViewById(R.id.search_radio);
        mViewPager = (LazyViewPager) getView().findViewById(R.id.search_fragment_content);
        mLayout = (LinearLayout) getView().findViewById(R.id.area_layout);
    }


    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        mConfig = AppConfig.getAppConfig(getContext());

        initViewData();

        initViewPage();
    }


    /**
     * 监听器集中放置区
     */
    @Override
    public void setListener() {
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The city picker is opened on top of this fragment; the choice comes back through
                // the event bus handled in onEventMainThread.
                startFragment(CityFragment.newInstance());
            }
        });

        // Maps each radio button to a page index; the indexes must match the order the pages are
        // added in initViewPage.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.search_radio) {
                    mViewPager.setCurrentItem(1, false);
                } else if (checkedId == R.id.activities_radio) {
                    mViewPager.setCurrentItem(0, false);
                }
            }
        });

        // Mirrors swipes back onto the radio group. Checking a button here fires the radio
        // listener above, which then sets the pager to the page it is already on.
        mViewPager.setOnPageChangeListener(new LazyViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                // Only the two page indexes are handled; any other index leaves the radio group
                // unchanged.
                switch (index) {
                    case 0:
                        mRadioGroup.check(R.id.activities_radio);
                        break;
                    case 1:
                        mRadioGroup.check(R.id.search_radio);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void initViewData() {
        // The stored city name replaces the label text only when Utils.isNull does not flag it;
        // with nothing stored, the empty default keeps the layout's own text.
        SharedPreferences preferences = getActivity().getSharedPreferences("city", Context.MODE_PRIVATE);
        String id = preferences.getString("id", "0");
        String cityName = preferences.getString("cityName", "");
        String letter = preferences.getString("letter", "");
        if (!Utils.isNull(cityName)) {
            mCity.setText(cityName);
        }
    }

    public void initViewPage() {
        // The order of this list fixes the page indexes, activities at 0 and search at 1, which
        // both listeners in setListener depend on.
        List<BaseFragment> fragmentList = new ArrayList<BaseFragment>();
        fragmentList.add(new ActivitiesFragment());
        fragmentList.add(new SearchFragment());

        // Child fragment manager is used because the pages are nested inside this fragment.
        MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(getChildFragmentManager(), fragmentList);
        mViewPager.setAdapter(adapter);
        mViewPager.setOffscreenPageLimit(0);
        // Opens on the activities page, index 0.
        mViewPager.setCurrentItem(0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 获取内容ID
     *
     * @return
     */
    @Override
    public int getContentViewResource() {
        return R.layout.search_main_fragment;
    }

    /**
     * 获取导航条标题
     *
     * @return
     */
    @Override
    public String getNavTitle() {
        // Empty title; the city label and tabs in this layout take the place of a nav-bar title.
        return "";
    }
}
