/*
 * Contract for a zoomable header view: it exposes its header, zoom and root views, reads styled
 * attributes and reports its zoom state.
 */
package com.ralrilia.filmfly.base.widget;

import android.content.res.TypedArray;
import android.view.View;

public interface IPullToZoom<T extends View> {
	
	View getHeaderView();

	T getPullRootView();

	View getZoomView();

	void handleStyledAttributes(TypedArray ta);

	boolean isHideHeader();

	/** 是否启动伸缩效果 */
	boolean isPullToZoomEnabled();

	boolean isParallax();

	boolean isZooming();
}
