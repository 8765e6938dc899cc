/*
 * Serves a fixed list of pre-built page views to a ViewPager, reusing one view for every position
 * that maps onto it by modulo the list size. Because one view backs many positions,
 * instantiateItem records the latest position each view was added for, and destroyItem ignores
 * teardown for any other position so a view just re-added is not pulled out. update swaps in a new
 * list and asks the pager to refresh.
 */
package com.ralrilia.filmfly.base.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages wrap around. Any list size above one reports Integer.MAX_VALUE pages.
 */
public class MyViewPagerAdapter extends PagerAdapter{
	
	private List<View> mPageViews;
	
	/**
	 * Latest position each page view was instantiated for, keyed by the view itself.
	 */
	private final Map<View, Integer> mViewPositions = new HashMap<View, Integer>();
	
	public MyViewPagerAdapter(List<View> pageViews){
		mPageViews = pageViews;
	}
	
	public void update(List<View> pageViews){
		mPageViews = pageViews;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		if (mPageViews.size() > 1) {
			return Integer.MAX_VALUE;
		}
		
		return mPageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (object);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Integer shownAt = mViewPositions.get(object);
		// With 3 views, positions 2 and 5 both use view 2; if it was last added for 5 and the
		// pager then destroys 2, the stored 5 differs and the view stays attached.
		if (shownAt != null && shownAt != position) {
			return;
		}
		mViewPositions.remove(object);
		container.removeView(mPageViews.get(position % mPageViews.size()));
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		try{
			container.addView(mPageViews.get(position % mPageViews.size()));
		}catch(Exception e){
			// If adding fails, the view is detached from its current parent and the add is
			// retried. This assumes the container is a ViewPager.
			View pageView = mPageViews.get(position % mPageViews.size());
			if (pageView.getParent() instanceof ViewGroup) {
				((ViewGroup) pageView.getParent()).removeView(pageView);
			}
			((ViewPager)container).addView(mPageViews.get(position % mPageViews.size()));
		}
		// Recorded after the add succeeds, so destroyItem only honours this newest position.
		mViewPositions.put(mPageViews.get(position % mPageViews.size()), position);
		return mPageViews.get(position % mPageViews.size());
	}

}
