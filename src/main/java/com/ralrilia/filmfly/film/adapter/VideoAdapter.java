/*
 * Lists videos with cover, title, duration and play count, and marks one row as current. The
 * current row shows tv_play and hides the play icon, and every other row does the reverse. The
 * current index starts at 0 and is moved by setCurrentPos. The loader set up in initImage shows
 * the first cover URL of each video.
 */
package com.ralrilia.filmfly.film.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.entity.Video;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class VideoAdapter extends LListAdapter<Video>{

	private BaseFragment mFragment;
	
	private FinalBitmap fb;
	private BitmapDisplayConfig config;
	/**
	 * Starts at 0, so the first row is marked as current until setCurrentPos is called.
	 */
	private int mCurrent = 0;

	public VideoAdapter(Context context, List<Video> list) {
		super(context, list);
		initImage();
	}

	private void initImage() {
		fb = FinalBitmap.create(mContext);
		fb.configLoadingImage(R.drawable.loading);
		fb.configLoadfailImage(R.drawable.loading);
		config = new BitmapDisplayConfig();
		config.setAnimation(new Animation() {
		});
		//去看BitmapDisplayConfig.java这个类的AnimationType属性注释
		config.setAnimationType(0);
		DisplayMetrics outMetrics = mContext.getResources().getDisplayMetrics();
		// Integer division: a 720-pixel-wide screen gives 360 for both decode dimensions.
		int imageWidth = (int) Math.floor(outMetrics.widthPixels / 2);
		config.setBitmapHeight(imageWidth);
		config.setBitmapWidth(imageWidth);
	}

	@Override
	public View getView(final int i, View convertView, ViewGroup viewGroup) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.video_item, null);
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.iv_play = (ImageView) convertView.findViewById(R.id.iv_play);
			holder.tv_play = (TextView) convertView.findViewById(R.id.tv_play);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_video = (TextView) convertView.findViewById(R.id.tv_video);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final Video video = mList.get(i);

		if ( Utils.isNotNull(video.getCover())) {

			// The cover may list several URLs separated by '|'; only the first is loaded, so
			// "a.jpg|b.jpg" loads "a.jpg".
			fb.display(holder.iv_icon, video.getCover().split("\\|")[0]);
		} else {
			// Clearing the image keeps a recycled row from showing another video's cover.
			holder.iv_icon.setImageDrawable(null);
		}
		
		holder.tv_name.setText(video.getTitle());
		holder.tv_time.setText("时长: "+video.getDuration());
		holder.tv_video.setText("  播放量:"+video.getHits());
		// highlight the item that is currently playing
		if(mCurrent==i){
			holder.tv_play.setVisibility(View.VISIBLE);
			holder.iv_play.setVisibility(View.GONE);
		}else{
			holder.tv_play.setVisibility(View.GONE);
			holder.iv_play.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	public class Holder {
		private ImageView iv_icon, iv_play;
		private TextView tv_play, tv_name, tv_time, tv_video;
	}
	
	/**
	 * Only stores the index, so rows change when getView runs again, for example after
	 * notifyDataSetChanged; an index outside the list marks no row.
	 */
	public void setCurrentPos(int i){
		mCurrent = i;
	}
}
