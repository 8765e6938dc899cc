/*
 * Shows a splash advertisement image and then moves on to the main fragment, either after a
 * four-second countdown or when the user taps skip. newInstance stores the ad and its image
 * address in static fields and passes the movie id through arguments, which initData reads back.
 * The countdown starts only once Glide reports the image ready. Tapping the image opens the ad's
 * link in a web detail fragment instead. Setting timer to null marks that the page has already
 * left, so later clicks or the finishing tick do nothing.
 */
package com.ralrilia.filmfly.main;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.entity.Ad;
import com.ralrilia.filmfly.search.activity.SearchWebDetailFragment;

/**
 * 广告页面
 */
public class AdvertisingActivity extends BaseQFragment {

	/**
	 * ad and url are static, so every instance shows the values from the most recent call.
	 */
	public static BaseFragment newInstance(Ad value,String aa) {
		ad = value;
		AdvertisingActivity mAdvertisingActivity = new AdvertisingActivity();
		Bundle args = new Bundle();
		args.putString("test", aa);
		AdvertisingActivity.url = value.getIos();
		mAdvertisingActivity.setArguments(args);
		return mAdvertisingActivity;
	}
	public static String url;
	private ImageView mAdverIv;
	private TextView mAdsecondsTv;
	private static Ad ad;
	String movie_id;
	private RelativeLayout mAdUrlRl;
	/**
	 * Ticks once a second for four seconds; for example, with 2000 ms left the label reads "2 跳过".
	 */
	private CountDownTimer timer = new CountDownTimer(4000, 1000) {

		public void onTick(long millisUntilFinished) {
			mAdsecondsTv.setText((millisUntilFinished / 1000) + " 跳过");
		}

		public void onFinish() {
			toMainActivity();
		}
	};

	@Override
	public String getNavTitle() {
		return "";
	}

	@Override
	public int getContentViewResource() {
		return R.layout.activity_advertising;
	}

	@Override
	public void initComponent() {
		
		mAdverIv = (ImageView) getView().findViewById(R.id.welcome);
		mAdsecondsTv = (TextView) getView().findViewById(R.id.ad_seconds_tv);
		mAdsecondsTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toMainActivity();
			}
		});
		mAdverIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (timer == null) {
					return;
				}
				// The image reacts only when the ad carries a non-empty link; otherwise taps are
				// ignored and the countdown keeps running.
				if(ad != null && ad.getParam() != null && Utils.isNotNull(ad.getParam().getUrl())){
					startFragment(SearchWebDetailFragment.newInstance("",ad.getParam().getUrl(),"mainActivity"));
					timer.cancel();
					timer = null;
					finish(AdvertisingActivity.class,
							AdvertisingActivity.class, false);
				}
			}
		});
		
		Glide.with(getActivity()).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(new GlideDrawableImageViewTarget(mAdverIv) {
		    @Override
		    public void onResourceReady(GlideDrawable arg0, GlideAnimation<? super GlideDrawable> arg1) {
		    super.onResourceReady(arg0, arg1);
		    	if (timer != null) {
		    		timer.start();
		    	}
		    }
		});
		
	}

	private void toMainActivity() {
		if (timer == null) {
			return;
		}
		startFragment(MainFragment.newInstance1(movie_id));
		finish(AdvertisingActivity.class, AdvertisingActivity.class, false);
		// Cancelling after navigating stops any further ticks, and nulling the field makes later
		// calls return at the top.
		timer.cancel();
		timer = null;
	}

	@Override
	public void setListener() {

	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	@Override
	public void initData() {
		movie_id = getArguments().getString("test");
	}

}
