package com.ralrilia.filmfly.base.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.com.dordaren.base.activity.BaseFragment;

import java.util.List;

/**
 * ViewPager 的 Fragment 适配器，每页一个 Fragment
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

	private List<BaseFragment> mFragments;

	public MyFragmentPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
