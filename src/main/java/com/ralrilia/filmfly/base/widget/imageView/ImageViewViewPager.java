/*
 * Pages through images, each in a zoomable MatrixImageView, and forwards any page's single tap to
 * one listener set on the pager. The inner ViewPagerAdapter creates a view per page, starts
 * loading its image from the URL list, and removes the view when the pager drops it.
 */
package com.ralrilia.filmfly.base.widget.imageView;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralrilia.filmfly.base.widget.BitmapManager;

import java.util.List;

/**
 * 看大图的 ViewPager：每页一个可缩放的 MatrixImageView，单击任一页回调 OnSingleTapListener。
 */
public class ImageViewViewPager extends ViewPager {

	/**
	 * Read when a tap happens, not when the page is made, so setting it later still reaches
	 * existing pages.
	 */
	private MatrixImageView.OnSingleTapListener onSingleTapListener;

	public ImageViewViewPager(Context context) {
		super(context);
	}

	public ImageViewViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSingleTapListener(MatrixImageView.OnSingleTapListener onSingleTapListener) {
		this.onSingleTapListener = onSingleTapListener;
	}

	/**
	 * 图片地址列表的适配器；地址中有多个以"|"分隔时取第一个。
	 */
	public class ViewPagerAdapter extends PagerAdapter {

		private List<String> mUrls;
		/**
		 * One loader for all pages of this adapter.
		 */
		private BitmapManager mManager = new BitmapManager();

		public ViewPagerAdapter(List<String> urls) {
			mUrls = urls;
		}

		@Override
		public int getCount() {
			// A null list counts as no pages.
			return mUrls == null ? 0 : mUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page gets a new view; nothing is reused after destroyItem.
			MatrixImageView imageView = new MatrixImageView(container.getContext());
			imageView.setOnSingleTapListener(new MatrixImageView.OnSingleTapListener() {
				@Override
				public void onSingleTap() {
					if (onSingleTapListener != null) {
						onSingleTapListener.onSingleTap();
					}
				}
			});
			container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			String url = mUrls.get(position);
			if (url != null) {
				// split takes a regex, so the pipe is escaped; "a.jpg|b.jpg" loads "a.jpg". A null
				// entry leaves the page empty.
				mManager.loadBitmap(url.split("\\|")[0], imageView);
			}
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page object is the view itself, matching isViewFromObject's identity check.
			container.removeView((View) object);
		}
	}
}
