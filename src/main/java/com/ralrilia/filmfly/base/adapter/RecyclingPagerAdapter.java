package com.ralrilia.filmfly.base.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 复用页面的 PagerAdapter：移出的页面放进回收列表，下一页 getView 时作为 convertView 传回，
 * 用法同 ListView 的 Adapter。
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

	private List<View> mRecycled = new ArrayList<View>();

	public RecyclingPagerAdapter() {
		super();
	}

	public abstract View getView(int position, View convertView, ViewGroup container);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View convertView = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
		View view = getView(position, convertView, container);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		mRecycled.add(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
