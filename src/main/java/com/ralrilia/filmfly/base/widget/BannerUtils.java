/*
 * Fills a ViewPager with banner pages and a row of dot indicators, and advances the pager
 * automatically. initViewPager inflates pages that cycle through the banners, loads each image
 * through BitmapManager and adds one dot per banner. The first call with two or more banners
 * installs the adapter, the listeners and a timer thread that posts to viewHandler, which moves
 * the pager forward one page. Later calls only swap the adapter's pages. Touch clears mIsContinue,
 * and clicks pass the page's PubBanner to CommonUtil.HtmlTo.
 */
package com.ralrilia.filmfly.base.widget;

import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.dordaren.base.activity.BaseFragment;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.MApp;
import com.ralrilia.filmfly.base.adapter.MyViewPagerAdapter;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.film.entity.PubBanner;

import java.util.ArrayList;
import java.util.List;

public class BannerUtils {
	private BaseFragment mFragment;
	private ViewGroup mGroup;
	private ViewPager mPager;
	private ImageView mImageView;
	private RelativeLayout mRelayout;
	private ImageView[] imageViews = null;
	private boolean mIsContinue = true;
	private BitmapManager bm = new BitmapManager();
	private List<PubBanner> mBanner;
	private Thread mThread;
	private MyViewPagerAdapter mAdapter;

	public BannerUtils(BaseFragment fram, ViewGroup group, ViewPager pager,
			ImageView img, RelativeLayout layout) {
		mFragment = fram;
		mGroup = group;
		mPager = pager;
		mImageView = img;
		mRelayout = layout;
	}

	/**
	 * init viewpager
	 */
	public void initViewPager(List<PubBanner> banner) {
		List<View> views = new ArrayList<View>();

		// Old dots are removed on every call, including the empty case where the whole layout is
		// hidden.
		mGroup.removeAllViews();

		if (banner != null && banner.size() > 0) {
			mBanner = banner;
			mRelayout.setVisibility(View.VISIBLE);
			LayoutInflater inflater = LayoutInflater.from(MApp.getInstance());

			// A single banner gets one page, no dots, no listeners and no auto-scroll; mBanner is
			// still set so its click works.
			if (banner.size() == 1) {
				View view = inflater.inflate(R.layout.home_banner_item, null);
				view.setOnClickListener(new viewItemclick(0));
				PubBanner url = banner.get(0);
				ImageView imageView = (ImageView) view.findViewById(R.id.ivbanner);
				bm.loadBitmap(url.getAndroid(), imageView);
				
				views.add(view);
				mAdapter = new MyViewPagerAdapter(views);
				mPager.setAdapter(mAdapter);
				return;
			}

			// The loop runs until i has reached both the banner count and 4. With 2 banners the
			// pages map to banners 0,1,0,1; with 6 banners there are six pages.
			for (int i = 0; i < banner.size() || i < 4; i++) {
				int index = i % banner.size();
				PubBanner url = banner.get(index);
				View view = inflater.inflate(R.layout.home_banner_item, null);
				view.setOnClickListener(new viewItemclick(index));

				ImageView imageView = (ImageView) view.findViewById(R.id.ivbanner);
				if (i == 0) {
					// The first banner is also loaded into the separate mImageView.
					bm.loadBitmap(url.getAndroid(), mImageView);
				}

				bm.loadBitmap(url.getAndroid(), imageView);
				views.add(view);
			}

			imageViews = new ImageView[banner.size()];

			for (int i = 0; i < banner.size(); i++) {

				ImageView imageView = new ImageView(MApp.getInstance());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(CommonUtil
						.convertDipOrPx(5, MApp.getInstance()), CommonUtil
						.convertDipOrPx(5, MApp.getInstance()));
				lp.setMargins(0, 0, CommonUtil
						.convertDipOrPx(5, MApp.getInstance()), 0);
				imageView.setLayoutParams(lp);
				// 保存指示小点
				imageViews[i] = imageView;

				// 设置默认每次初始化滑动的位置下标为0也就是第一个小点

				if (i == 0) {
					imageViews[i]
							.setBackgroundResource(R.drawable.coner_blue);
				} else {
					imageViews[i]
							.setBackgroundResource(R.drawable.coner_grey);
				}

				mGroup.addView(imageViews[i]); // 然后再将小点加到容器中

			}
			// mThread is set only on the first multi-banner call, so later calls keep the existing
			// adapter, listeners and thread and only replace the page list.
			if (mThread == null) {
				mAdapter = new MyViewPagerAdapter(views);
				mPager.setAdapter(mAdapter); // 设置适配器

				// 设置页宽滑动监听器
				mPager.setOnPageChangeListener(new GuidePageChangeListener());
				mPager.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						switch (arg1.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Holding or dragging pauses auto-advance, and ACTION_UP or any other
							// action, such as cancel, resumes it. Returning false still lets the
							// pager handle the touch.
							mIsContinue = false;
							break;
						case MotionEvent.ACTION_MOVE:
							mIsContinue = false;
							break;

						case MotionEvent.ACTION_UP:
							mIsContinue = true;
							break;

						default:
							mIsContinue = true;
							break;
						}
						return false;
					}
				});

				// views.size() equals max(banner count, 4), so this page maps to dot 0. With 3
				// banners: 4*90 = 360, and 360 % 4 % 3 = 0.
				mPager.setCurrentItem(views.size() * 90); // 这个是设置默认的选择项

				if (mThread == null) {
					// Ticks every 5 seconds until the fragment leaves its activity or the thread is
					// interrupted.
					mThread = new Thread(new Runnable() {

						@Override
						public void run() {
							// 每5秒自动翻到下一页
							while (mFragment.getActivity() != null) {
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									return;
								}
								// Ticks that fall while the pager is touched are dropped, not
								// queued.
								if (mIsContinue) {
									viewHandler.sendMessage(new Message());
								}
							}
						}
					});

					mThread.start();
				}
			} else {
				mAdapter.update(views);
			}
		} else {
			mRelayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The Handler binds to the looper of the thread that constructs BannerUtils, so the page
	 * change runs there rather than on the timer thread.
	 */
	private final Handler viewHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
			} catch (NullPointerException e) {

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 页面切换监听器
	 */
	private final class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageSelected(int arg0) {
			// 设置底部小点选中状态
			int selected = arg0 % Math.max(imageViews.length, 4) % imageViews.length;
			for (int i = 0; i < imageViews.length; i++) {
				// The selected dot is the shown banner: page index modulo page count, then modulo banner count.
				imageViews[selected]
						.setBackgroundResource(R.drawable.coner_blue);
				if (selected != i) {
					imageViews[i].setBackgroundResource(R.drawable.coner_grey); // 设置为灰色，即未选中状态
				}
			}
		}

		protected void enableDisableSwipeRefresh(boolean enable) {
		}

	}

	private class viewItemclick implements View.OnClickListener {
		private int position;

		private viewItemclick(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// position is the banner index, not the page index, so repeated pages open the same
			// banner.
			CommonUtil.HtmlTo(mFragment, mBanner.get(position));
		}

	}
}
