/*
 * Shows a grid of photo thumbnails, and a tap opens ViewPageImage at that photo. The constructor
 * copies every photo URL into urls. It also sets up one FinalBitmap loader that decodes at half
 * the screen width. getView reuses cells through Holder, loads each thumbnail, and passes the
 * pager the name, the tapped position, the URL list and info.
 */
package com.ralrilia.filmfly.film.adapter;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.activity.ViewPageImage;
import com.ralrilia.filmfly.film.entity.Photos;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class TotalGridAdapter extends LListAdapter<Photos>{

	private ImageView mImage;
	private String info;
	private String name;
	/**
	 * Filled once in the constructor in list order, null or empty URLs included, so each index
	 * here matches the same index in the adapter's list; items added to the list later are not
	 * copied in.
	 */
	private ArrayList<String> urls;
	private BaseFragment mFragment;
	
	private FinalBitmap fb;
	private BitmapDisplayConfig config;

	public TotalGridAdapter(BaseFragment fragment, List<Photos> list,String name,String info) {
		super(fragment.getActivity(), list);
		this.name=name;
		this.info=info;
		urls=new ArrayList<String>();
		for (Photos movie : list) {
			urls.add(movie.getUrl());
		}
		mFragment = fragment;
		
		fb = FinalBitmap.create(mContext);
		fb.configLoadfailImage(R.drawable.loading_z);
		fb.configLoadingImage(R.drawable.loading_z);
		config = new BitmapDisplayConfig();
		config.setAnimation(new Animation() {
		});
		config.setAnimationType(0);

		DisplayMetrics outMetrics = mContext
				.getResources().getDisplayMetrics();
		// widthPixels / 2 is integer division, so a 1081-pixel-wide screen gives 540, used for
		// both bitmap height and width.
		int imageWidth=(int) Math.floor(outMetrics.widthPixels / 2);
		config.setBitmapHeight(imageWidth);  
		config.setBitmapWidth(imageWidth);  
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.total_gridview_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.round);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		mImage = holder.image;
		Photos movie = mList.get(position);
		if(Utils.isNotNull(movie.getUrl())){
			fb.display(holder.image, movie.getUrl(), config);//网络图片
		} else {
			// Setting the placeholder here keeps a recycled cell from showing the previous photo.
			holder.image.setImageResource(R.drawable.loading_z);
		}
        
		// A new listener is attached on every bind because the cell may be recycled for another
		// position; it captures this call's position.
		holder.image.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mFragment.startFragment(ViewPageImage.newInstance(name,position, urls,info));
			}
		});
		return convertView;
	}

	public class Holder {
		ImageView image;
	}
}
