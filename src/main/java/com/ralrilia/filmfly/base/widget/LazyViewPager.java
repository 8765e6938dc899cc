package com.ralrilia.filmfly.base.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 主页各栏目的分页容器（热映/即将上映，活动/搜索）。
 * It pages like the support ViewPager, whose smallest offscreen limit is 1: a limit of 0 keeps the
 * pages next to the current one too.
 */
public class LazyViewPager extends ViewPager {

	public LazyViewPager(Context context) {
		super(context);
	}

	public LazyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 页面切换回调，方法同 ViewPager.OnPageChangeListener
	 */
	public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
	}
}
