package com.ralrilia.filmfly.base.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages wrap around. Any list size other than one reports Integer.MAX_VALUE pages.
 */
public class MyViewPagerAdapter extends PagerAdapter{
	
	private List<View> mPageViews;
	
	public MyViewPagerAdapter(List<View> pageViews){
		mPageViews = pageViews;
	}
	
	public void update(List<View> pageViews){
		mPageViews = pageViews;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		if (mPageViews.size() != 1) {
			return Integer.MAX_VALUE;
		}
		
		return 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (object);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Wraps the same way as instantiateItem. With 5 pages, position 12 removes page 2.
		container.removeView(mPageViews.get(position % mPageViews.size()));
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		try{
			container.addView(mPageViews.get(position % mPageViews.size()));
		}catch(Exception e){
			// If adding fails, the container is cleared and the add is retried. This assumes the
			// container is a ViewPager.
			container.removeAllViews();
			((ViewPager)container).addView(mPageViews.get(position % mPageViews.size()));
		}
		// The view itself is the key object, which is what isViewFromObject's identity check
		// expects.
		return mPageViews.get(position % mPageViews.size());
	}

}
