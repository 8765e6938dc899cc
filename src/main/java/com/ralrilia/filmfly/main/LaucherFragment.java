/*
 * Shows a four-page guide pager of drawable images with a circle indicator, and shows a click
 * image only while the last page is selected. initComponent finds the views, initData builds the
 * image list and wires the adapter and indicator, and the page listener in setListener reads the
 * list and click view that those two methods set. Tapping the click image starts CityFragment and
 * finishes this fragment.
 */
package com.ralrilia.filmfly.main;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import cn.com.dordaren.base.activity.BaseFragment;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.adapter.ImageAdPagerAdapter;
import com.ralrilia.filmfly.base.widget.autoviewpager.CirclePageIndicator;
import com.ralrilia.filmfly.base.widget.pager.AutoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 引导页
 */
public class LaucherFragment extends BaseQFragment {

    private AutoScrollViewPager mViewPager;
    private CirclePageIndicator mIndicator;
    private ImageView mClick;
    /**
     * Page order follows the order images are added, and the list size decides which page counts
     * as the last one.
     */
    List<Integer> mImageIdList;
    private android.content.SharedPreferences preference;

    public static BaseFragment newInstance() {
        BaseFragment fragment = new LaucherFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.laucher_fragment;
    }

    @Override
    public void initComponent() {
        mViewPager =(AutoScrollViewPager)getView().findViewById(R.id.viewpager);
        mIndicator =(CirclePageIndicator)getView().findViewById(R.id.indicator);
        mClick =(ImageView) getView().findViewById(R.id.click);
    }

    @Override
    public String getNavTitle() {
        return "";
    }

    @Override
    public void initData() {
        mImageIdList = new ArrayList<Integer>();
        mImageIdList.add(R.drawable.guide_leader_1);
        mImageIdList.add(R.drawable.guide_leader_2);
        mImageIdList.add(R.drawable.guide_leader_3);
        mImageIdList.add(R.drawable.guide_leader_4);

        // The adapter gets the same list object that onPageSelected later measures, so the page
        // count and the last-page test stay in step.
        mViewPager.setAdapter(new ImageAdPagerAdapter(getActivity(), mImageIdList));
        mIndicator.setViewPager(mViewPager);
        // Keeps up to two pages on each side of the current one alive, so with four pages most
        // neighbours stay built while swiping.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setCurrentItem(0);
        mIndicator.setCurrentItem(0);
        mViewPager.setCycle(false);

    }

    @Override
    public void setListener() {
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Last-page test: with four images, position 3 gives 4 == 3 + 1 and the click
                // image becomes visible, while positions 0 to 2 set it to GONE.
                if (mImageIdList.size() == position + 1) {
                    mClick.setVisibility(View.VISIBLE);

                } else {
                    mClick.setVisibility(View.GONE);
                }
                // The indicator is moved explicitly from the selected position, alongside the link
                // made by setViewPager in initData.
                mIndicator.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the city screen first, then calls the base finish for this fragment's
                // class.
                startFragment(CityFragment.newInstance());
                finish(LaucherFragment.class, LaucherFragment.class, false);
            }
        });
    }

}
