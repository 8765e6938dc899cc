/*
 * Subclass of the autoviewpager AutoScrollViewPager that adds one public setter for the inherited
 * isCycle flag. Both constructors pass straight to the parent.
 */
package com.ralrilia.filmfly.base.widget.pager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 引导页用的 ViewPager：即 autoviewpager.AutoScrollViewPager，另可设置轮播到最后一页后是否回到第一页。
 */
public class AutoScrollViewPager extends com.ralrilia.filmfly.base.widget.autoviewpager.AutoScrollViewPager {

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCycle(boolean isCycle) {
		this.isCycle = isCycle;
	}
}
