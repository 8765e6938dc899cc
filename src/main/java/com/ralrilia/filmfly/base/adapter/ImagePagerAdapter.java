/*
 * Supplies banner image views to a pager, reusing views handed back by the RecyclingPagerAdapter
 * base. Each getView call either inflates the banner layout or reuses a recycled one, maps the
 * pager position to a list index with getPosition, and passes that banner's Android image value to
 * BitmapManager for the ImageView. When looping is switched on and the list is non-empty, getCount
 * reports Integer.MAX_VALUE and every position wraps by modulo the stored size.
 */
package com.ralrilia.filmfly.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.widget.BitmapManager;
import com.ralrilia.filmfly.film.entity.PubBanner;

import java.util.List;

public class ImagePagerAdapter extends RecyclingPagerAdapter {

	private List<PubBanner> mImageIdList;
	private Context mContext;
	/**
	 * List size taken once in the constructor; it drives both the loop check and the modulo in
	 * getPosition.
	 */
	private int mSize;
	private boolean mIsInfiniteLoop;
	private BitmapManager bitmapManager;

	public ImagePagerAdapter(Context context, List<PubBanner> imageIdList) {
		mContext = context;
		mImageIdList = imageIdList;
		mSize = (imageIdList == null ? 0 : imageIdList.size());
		mIsInfiniteLoop = false;
		initImageView(context);
	}

	private void initImageView(Context context) {
		bitmapManager =  new BitmapManager();
	}

	
	@Override
	public View getView(int position, View view, ViewGroup container) {
		
		ViewHolder holder; 
        if (view == null) { 
            holder = new ViewHolder(); 
            view = View.inflate(mContext, R.layout.banner, null);
            holder.imageView = (ImageView) view.findViewById(R.id.iv_pager);
            // The holder rides on the view tag so a recycled view skips inflation and
            // findViewById.
            view.setTag(holder); 
        } else { 
            holder = (ViewHolder) view.getTag(); 
        } 
        // A banner with no Android image clears the recycled ImageView.
        if(Utils.isNotNull(mImageIdList.get(getPosition(position)).getAndroid())){
        	bitmapManager.loadBitmap(mImageIdList.get(getPosition(position)).getAndroid(), holder.imageView);
        } else {
        	holder.imageView.setImageDrawable(null);
        }
		return view;
	}
	
	private static class ViewHolder { 
        ImageView imageView; 
    } 

	@Override
	public int getCount() {
		// Infinite loop
		return (mIsInfiniteLoop && mSize > 0) ? Integer.MAX_VALUE : mImageIdList == null ? 0 : mImageIdList.size();
	}

	/**
	 * Maps a pager position to the real position in the list.
	 */
	private int getPosition(int position) {
		// With 3 banners and looping on, pager position 7 maps to 7 % 3 = 1; with looping off the
		// position is used directly as the list index.
		return (mIsInfiniteLoop && mSize > 0) ? position % mSize : position;
	}

	public boolean isInfiniteLoop() {
		return mIsInfiniteLoop;
	}

	/**
	 * Returns the adapter itself so the setting can be chained after construction.
	 */
	public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
		this.mIsInfiniteLoop = isInfiniteLoop;
		return this;
	}

}
