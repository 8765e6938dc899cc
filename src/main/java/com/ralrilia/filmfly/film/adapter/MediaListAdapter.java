/*
 * Lays out a movie's media strip: an optional single video entry in front, followed by up to ten
 * photos. Row types come from getItemViewType, where type 0 is the video cell and type 1 is a
 * photo cell, and the photo index is shifted down by one whenever a video is present. Tapping the
 * video cell starts VideoActivity for a result with the movie and all videos in a bundle. Tapping
 * a photo opens the ViewPageImage fragment at that photo's index, with the URL list of all photos
 * built in the constructor.
 */
package com.ralrilia.filmfly.film.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.activity.VideoActivity;
import com.ralrilia.filmfly.film.activity.ViewPageImage;
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.film.entity.Photos;
import com.ralrilia.filmfly.film.entity.Video;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class MediaListAdapter extends BaseAdapter {

	private FinalBitmap fb;
	private BitmapDisplayConfig config;
	/**
	 * Values match what getItemViewType returns, so getView's switch cases line up with the row
	 * types.
	 */
	private final int TYPE_MEDIA = 0;
	private final int TYPE_PHOTO = 1;
	private BaseFragment mBaseFragment;
	private List<Video> mVideo;
	private List<Photos> mPhoto;
	/**
	 * Photo URLs collected once in the constructor in list order; it covers every photo, not just
	 * the ten shown.
	 */
	private ArrayList<String> urls;
	private String mTitle;
	private String mIntro;
	private Movie mMovie;

	public MediaListAdapter(BaseFragment fragment, Movie movie,
			List<Video> video, List<Photos> photos, String title, String intro) {
		mBaseFragment = fragment;
		this.mVideo = video;
		this.mPhoto = photos;
		this.mTitle = title;
		this.mIntro = intro;
		this.mMovie = movie;
		this.urls = new ArrayList<String>();
		// A null photo list leaves urls empty and getCount treats it as zero photos.
		if (photos != null) {
			for (Photos item : photos) {
				urls.add(item.getUrl());
			}
		}
		initImage();
	}

	public void initImage() {
		fb = FinalBitmap.create(mBaseFragment.getContext());
		config = new BitmapDisplayConfig();
		config.setAnimation(new Animation() {

		});
		config.setAnimationType(0);
		int screenWidth = mBaseFragment.getContext().getResources()
				.getDisplayMetrics().widthPixels;// 获取屏幕宽度
		int imageWidth = (int) Math.floor(screenWidth / 2);
		config.setBitmapHeight(imageWidth);
		config.setBitmapWidth(imageWidth);
	}

	@Override
	public int getCount() {
		// Photos are capped at 10 and one slot is added when any video exists, e.g. 15 photos and
		// 2 videos give 11 cells, and no photos with one video gives 1.
		int size = 0;
		if (mPhoto == null) {
			size = 0;
		} else if (mPhoto.size() > 10) {
			size = 10;
		} else {
			size = mPhoto.size();
		}
		return size + (mVideo != null && mVideo.size() > 0 ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		// With at least one video, position 0 is the video and photo indexes are shifted down
		// by one.
		if (mVideo != null && mVideo.size() > 0) {
			if (position == 0) {
				return mVideo.get(position);
			} else {
				return mPhoto.get(position - 1);
			}

		} else {
			return mPhoto.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// With no videos every cell is a photo, so only one view type is reported.
		return (mVideo != null && mVideo.size() > 0) ? 2 : 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Only position 0 with a video present is the media type; every other position is a photo.
		if (position == 0) {
			if (mVideo != null && mVideo.size() > 0) {
				return 0;
			} else {
				return 1;
			}
		} else {
			return 1;
		}

	}

	public class Holder2 {
		ImageView photo;// 电影图片
	}

	public class Holder1 {
		ImageView media;// 电影图片
		FrameLayout layout;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder2 photoHolder = null;
		Holder1 mediaHolder = null;
		int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
			case TYPE_MEDIA:
				mediaHolder = new Holder1();
				convertView = View.inflate(mBaseFragment.getContext(),
						R.layout.media_listview_item, null);
				mediaHolder.layout = (FrameLayout) convertView
						.findViewById(R.id.frame_layout);
				mediaHolder.media = (ImageView) convertView
						.findViewById(R.id.conver);

				convertView.setTag(mediaHolder);
				break;
			case TYPE_PHOTO:
				photoHolder = new Holder2();
				convertView = View.inflate(mBaseFragment.getContext(),
						R.layout.photo_listview_item, null);
				photoHolder.photo = (ImageView) convertView
						.findViewById(R.id.round);
				convertView.setTag(photoHolder);
				break;
			}

		} else {
			switch (type) {
			case TYPE_MEDIA:
				mediaHolder = (Holder1) convertView.getTag();
				break;
			case TYPE_PHOTO:
				photoHolder = (Holder2) convertView.getTag();
				break;
			}
		}

		switch (type) {
		case TYPE_MEDIA:
			// The video cell always shows the first video's cover, whatever the number of videos.
			if (Utils.isNotNull(mVideo.get(0).getCover())) {
				fb.display(mediaHolder.media, mVideo.get(0).getCover(), config);
			}
			mediaHolder.layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mBaseFragment.getContext(),
							VideoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("movie", mMovie);
					bundle.putSerializable("videos", (Serializable) mVideo);
					// The bundle carries the movie, the full video list and type 1 under the key
					// "bundle"; the result comes back to the host activity under request code
					// 2001.
					bundle.putInt("type", 1);
					intent.putExtra("bundle", bundle);
					mBaseFragment.getActivity().startActivityForResult(intent,
							2001);
				}
			});
			break;
		case TYPE_PHOTO:
			String url_photo = null;
			// With a video present, position 3 reads photo index 2, matching the offset used in
			// getItem.
			if (mVideo != null && mVideo.size() > 0) {
				url_photo = mPhoto.get(position - 1).getUrl();
			} else {
				url_photo = mPhoto.get(position).getUrl();
			}

			if (Utils.isNotNull(url_photo)) {
				fb.display(photoHolder.photo, url_photo, config);
			}
			photoHolder.photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The index is computed the same way as the displayed URL, so the pager opens
					// on the tapped photo within urls.
					int index = 0;
					if (mVideo != null && mVideo.size() > 0) {
						index = position - 1;
					} else {
						index = position;
					}
					mBaseFragment.startFragment(ViewPageImage.newInstance(
							mTitle, index, urls, mIntro));
				}
			});

			break;
		}

		return convertView;
	}
}
