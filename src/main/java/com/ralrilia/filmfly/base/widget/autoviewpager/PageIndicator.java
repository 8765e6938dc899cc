/*
 * Contract for an indicator that follows a ViewPager: it is itself a page-change listener, can be
 * bound at a start position, and can be refreshed.
 */
package com.ralrilia.filmfly.base.widget.autoviewpager;

import android.support.v4.view.ViewPager;

public abstract interface PageIndicator extends ViewPager.OnPageChangeListener {
	public void setViewPager(ViewPager viewPager);
	public void setViewPager(ViewPager viewPager, int initialPosition);
	public void setCurrentItem(int item);
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
	public void notifyDataSetChanged();
}
