/*
 * Supplies movie cover thumbnails, one bare ImageView per Movie, with no layout inflation and no
 * holder. Each view is fixed at 75 by 100 dp and scaled with FIT_XY. FinalBitmap decodes covers at
 * those same sizes through the config built in the constructor and shows loading_z while loading.
 */
package com.ralrilia.filmfly.film.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.film.entity.Movie;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class GalleryAdapter extends BaseAdapter {
    private List<Movie> mSche;
    private Context mCtx;
    private FinalBitmap fb;
    private BitmapDisplayConfig config;

    public GalleryAdapter(Context ctx, List<Movie> list) {
        mCtx = ctx;
        this.mSche = list;

        fb = FinalBitmap.create(mCtx);
        fb.configLoadingImage(R.drawable.loading_z);
        config = new BitmapDisplayConfig();
        config.setAnimation(new Animation() {
        });
        config.setAnimationType(0);
        DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
        int screenW = (int) Math.floor(dm.widthPixels / 2);
        // These sizes match the 75 by 100 dp layout params given to each ImageView in getView, so
        // bitmaps are decoded at the size they are shown.
        config.setBitmapHeight(CommonUtil.convertDipOrPx(100, ctx));
        config.setBitmapWidth(CommonUtil.convertDipOrPx(75, ctx));
    }

    @Override
    public int getCount() {
        return mSche == null ? 0 : mSche.size();
    }

    @Override
    public Object getItem(int position) {
        return mSche.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View conView, ViewGroup arg2) {
        // The recycled view is the ImageView itself, so the cast is all the lookup needed.
        ImageView image = (ImageView) conView;
        if (image == null) {
            image = new ImageView(mCtx);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setLayoutParams(new ViewGroup.LayoutParams(CommonUtil.convertDipOrPx(75, mCtx), CommonUtil.convertDipOrPx(100, mCtx)));
        }
        // Background and padding are applied on every bind; the 10 px bottom padding leaves more
        // of the background visible below the cover than the 2 px on the other sides.
        image.setBackgroundResource(R.drawable.item_white);
        image.setPadding(2, 2, 2, 10);
        if (Utils.isNotNull(mSche.get(position).getCover())) {
            fb.display(image, mSche.get(position).getCover(), config);
        } else {
            image.setImageDrawable(null);
        }
        return image;
    }
}
