/*
 * Feeds a horizontal strip for one movie. The strip holds at most one video cell, at position 0,
 * followed by up to ten photo cells. When videos exist, every photo position is offset by one, and
 * getCount, getItemViewType, getItem and getView all apply the same offset. Images load through
 * FinalBitmap at half the screen width. A tap on the video cell opens VideoActivity through the
 * host activity. A tap on a photo opens ViewPageImage at that photo's index in the full url list.
 */
package com.ralrilia.filmfly.base.adapter;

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

/**
 * desc:用于显示影片视频和截图
 */
public class HorizontalScrollViewAdapter extends BaseAdapter {

    private BaseFragment mBaseFragment;
    /**
     * The constructor overwrites this empty list with the caller's list, which may be null.
     */
    private List<Video> mVideo = new ArrayList<Video>();
    private List<Photos> mPhoto;
    private String mTitle;
    private String mIntro;
    private Movie mMovie;
    /**
     * Built once from every photo, without the ten-item cap, so the image viewer can page past the
     * tenth photo.
     */
    private ArrayList<String> urls;
    private FinalBitmap fb;
    private BitmapDisplayConfig config;
    private final int TYPE_MEDIA = 0;
    private final int TYPE_PHOTO = 1;

    public HorizontalScrollViewAdapter(BaseFragment baseFragment, Movie movie, List<Video> video, List<Photos> photo, String title, String intro) {
        mBaseFragment = baseFragment;
        mVideo = video;
        mPhoto = photo;
        mTitle = title;
        mIntro = intro;
        mMovie = movie;
        urls = new ArrayList<String>();
        if (photo != null) {
            for (Photos p : photo) {
                urls.add(p.getUrl());
            }
        }
        // Needs mBaseFragment to be attached, because initImage reads its context and resources.
        initImage();
    }

    /**
     * 初始化图片
     */
    public void initImage() {
        fb = FinalBitmap.create(mBaseFragment.getContext());
        fb.configLoadingImage(R.drawable.loading_z);//在下载中显示的图片
        config = new BitmapDisplayConfig();
        config.setAnimation(new Animation() {
        });
        config.setAnimationType(0);
        // 设置图片最终要显示的图像大小，在ImageView上
        int w = (int) Math.floor(mBaseFragment.getContext().getResources()
                .getDisplayMetrics().widthPixels / 2);
        // Decoded images are square, half the screen width per side. For example, 1080 pixels wide
        // gives 540 by 540.
        config.setBitmapHeight(w);
        config.setBitmapWidth(w);
    }

    /**
     * 获取item总数
     */
    @Override
    public int getCount() {
        // Up to 10 photos plus one video cell when any video exists. For example, 12 photos and 3
        // videos give 11 cells. No photos and no videos give 0.
        int num = mPhoto == null ? 0 : mPhoto.size() > 10 ? 10 : mPhoto.size();
        num += mVideo != null && mVideo.size() > 0 ? 1 : 0;
        return num;
    }

    @Override
    public int getViewTypeCount() {
        // Photo cells are type 1 even with no video cell, so both types are always counted.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the video cell only when videos exist. Otherwise every position is a
        // photo.
        if (position == 0) {
            return mVideo != null && mVideo.size() > 0 ? TYPE_MEDIA : TYPE_PHOTO;
        } else {
            return TYPE_PHOTO;
        }
    }

    @Override
    public Object getItem(int position) {
        // With videos, position 0 returns the first video and position n returns photo n-1.
        // Without videos, positions map straight to photos.
        if (mVideo != null && mVideo.size() > 0) {
            return position == 0 ? mVideo.get(position) : mPhoto.get(position - 1);
        }
        return mPhoto.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled convertView is assumed to hold the holder class for this type.
        // getViewTypeCount returning 2 lets the list keep separate recycle pools so the cast
        // matches.
        int type = getItemViewType(position);
        Holder1 holder = null;
        Holder2 holder2 = null;
        if (convertView == null) {//当convertView不存在
            switch (type) {
                case TYPE_MEDIA:
                    holder = new Holder1();
                    convertView = View.inflate(mBaseFragment.getContext(),
                            R.layout.media_listview_item, null);
                    holder.layout = (FrameLayout) convertView.findViewById(R.id.frame_layout);
                    holder.media = (ImageView) convertView.findViewById(R.id.conver);
                    convertView.setTag(holder);// 给convertView存放一个holder
                    break;
                case TYPE_PHOTO:
                    holder2 = new Holder2();
                    convertView = View.inflate(mBaseFragment.getContext(), R.layout.photo_listview_item, null);
                    holder2.photo = (ImageView) convertView.findViewById(R.id.round);
                    convertView.setTag(holder2);
                    break;
            }

        } else {//存在
            switch (type) {
                case TYPE_MEDIA:
                    holder = (Holder1) convertView.getTag();
                    break;
                case TYPE_PHOTO:
                    holder2 = (Holder2) convertView.getTag();
                    break;
            }
        }

        switch (type) {
            case TYPE_MEDIA:
                // A cover string may hold several addresses separated by '|'. Only the first is
                // displayed, and the pipe is escaped because split takes a regex.
                if (Utils.isNotNull(mVideo.get(0).getCover())) {
                    fb.display(holder.media, mVideo.get(0).getCover().split("\\|")[0]);
                }
                // Starts the activity from the host activity with request code 2001, so the result
                // returns to that activity. It passes the movie, the whole video list and type 1.
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mBaseFragment.getContext(), VideoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("movie", mMovie);
                        bundle.putSerializable("videos", (Serializable) mVideo);
                        bundle.putInt("type", 1);
                        intent.putExtra("bundle", bundle);
                        mBaseFragment.getActivity().startActivityForResult(intent, 2001);
                    }
                });
                break;
            case TYPE_PHOTO:
                // Applies the same one-cell offset as getItem, so the photo shown at position 3
                // with videos is mPhoto.get(2).
                String url = mVideo != null && mVideo.size() > 0 ? mPhoto.get(position - 1).getUrl() : mPhoto.get(position).getUrl();
                if (Utils.isNotNull(url)) {
                    fb.display(holder2.photo, url.split("\\|")[0]);
                }
                holder2.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index points into urls, which lists the photos in the same order, so
                        // the viewer opens on the tapped photo.
                        int index = mVideo != null && mVideo.size() > 0 ? position - 1 : position;
                        mBaseFragment.startFragment(ViewPageImage.newInstance(mTitle, index, urls, mIntro));

                    }
                });
        }
        return convertView;
    }

    public class Holder1 {
        FrameLayout layout;
        ImageView media;
    }

    public class Holder2 {
        ImageView photo;
    }
}
