/*
 * Pager adapter that shows local drawable ids as full-bleed images on black, reusing views through
 * RecyclingPagerAdapter. With infinite loop on and a non-empty list, it reports Integer.MAX_VALUE
 * pages and maps each page back to an image by modulo.
 */
package com.ralrilia.filmfly.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrilia.filmfly.R;

import java.util.List;

public class ImageAdPagerAdapter extends RecyclingPagerAdapter {
    private Context mContext;
    private List<Integer> mImageIdList;
    private int mSize;
    private boolean mIsInfiniteLoop;

    public ImageAdPagerAdapter(Context context, List<Integer> imageIdList) {
        this.mContext = context;
        mImageIdList = imageIdList;
        // The size is captured once. getPosition keeps using it even if the list object later
        // changes.
        mSize = (imageIdList == null ? 0 : imageIdList.size());
        mIsInfiniteLoop = false;
    }

    /**
     * set pager view
     *
     * @see #getPosition(int) #getPosition(int)
     */
    @Override
    public View getView(final int position, View view, ViewGroup container) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            holder.imageView = new ImageView(mContext);
            holder.imageView.setBackgroundColor(mContext.getResources().getColor(R.color.black));
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            view = holder.imageView;
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.imageView.setImageResource(mImageIdList.get(getPosition(position)));
        return view;
    }

    /**
     * With infinite loop on and at least one image, the pager gets Integer.MAX_VALUE pages.
     * Otherwise it gets the real list size, or 0 for a null list.
     */
    @Override
    public int getCount() {
        // Infinite loop
        return (mIsInfiniteLoop && mSize > 0) ? Integer.MAX_VALUE : (mImageIdList == null ? 0 : mImageIdList.size());
    }

    /**
     * get really position
     *
     * @param position
     * @return
     */
    private int getPosition(int position) {
        // With 3 images and infinite loop on, page 7 maps to image 7 % 3 = 1. With the loop off,
        // the page index is used unchanged.
        return (mIsInfiniteLoop && mSize > 0) ? position % mSize : position;
    }

    public boolean isInfiniteLoop() {
        return mIsInfiniteLoop;
    }

    /**
     * set is infinite loop
     *
     * @param isInfiniteLoop
     */
    public ImageAdPagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
        // Returns this so the call can be chained onto the constructor.
        this.mIsInfiniteLoop = isInfiniteLoop;
        return this;
    }

    private static class ViewHolder {
        ImageView imageView;
    }
}
