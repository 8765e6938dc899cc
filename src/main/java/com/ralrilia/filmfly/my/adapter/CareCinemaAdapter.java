/*
 * List adapter for the movies a user follows. Each row shows the cover, title, version badge,
 * rating as stars and score, and a short review. Covers load through FinalBitmap, sized to half
 * the screen width. Tapping the row opens HotMovieDetailFragment for that movie, and tapping the
 * cover area starts VideoActivity only when the movie has a video cover.
 */
package com.ralrilia.filmfly.my.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.film.activity.HotMovieDetailFragment;
import com.ralrilia.filmfly.film.activity.VideoActivity;
import com.ralrilia.filmfly.film.entity.Movie;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

/**
 * 关注影片
 */
public class CareCinemaAdapter extends LListAdapter<Movie> {
	/**
	 * The loader is created once per adapter, so all rows share its cache and placeholder
	 * settings.
	 */
	private FinalBitmap fb;
	private BitmapDisplayConfig config;
	/**
	 * The hosting fragment supplies the Context and is used to push the detail fragment.
	 */
	private BaseFragment mFragment;
	public CareCinemaAdapter(BaseFragment context, List<Movie> list) {
		super(context.getActivity(), list);
		mFragment = context;
		fb = FinalBitmap.create(mContext);
		// loading_s is shown both while a cover loads and if it fails to load.
		fb.configLoadfailImage(R.drawable.loading_s);
		fb.configLoadingImage(R.drawable.loading_s);
		config = new BitmapDisplayConfig();
		// An empty Animation with animation type 0 is passed to the display config.
		config.setAnimation(new Animation() {
		});
		config.setAnimationType(0);
		// The cover is decoded as a square half the screen width: 1080 px wide gives 540 x 540.
		// Integer division happens before Math.floor, so 1081 also gives 540.
		int width = (int)Math.floor(mContext.getResources().getDisplayMetrics().widthPixels/2);
		config.setBitmapHeight(width);
		config.setBitmapWidth(width);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		View rowView = convertView; 
		if (rowView == null) {
			holder = new Holder();
			rowView = View.inflate(mContext, R.layout.care_film_item, null);
			holder.image = (ImageView) rowView.findViewById(R.id.conver);//封面
			holder.name = (TextView) rowView.findViewById(R.id.name);//电影名
			holder.bar = (RatingBar) rowView.findViewById(R.id.bar);//星级
			holder.ll = (LinearLayout)rowView.findViewById(R.id.ll);
			holder.total_t = (TextView) rowView.findViewById(R.id.total_t);
			holder.pf = (TextView) rowView.findViewById(R.id.pf);//评分
			holder.version = (ImageView) rowView.findViewById(R.id.version);//版本
			holder.player = (ImageView) rowView.findViewById(R.id.play);
			holder.comment = (TextView) rowView.findViewById(R.id.comment);//简介
			holder.fragment_layout = (FrameLayout) rowView.findViewById(R.id.frame_layout);
			rowView.setTag(holder);
		}else{
			holder = (Holder) rowView.getTag();
		}
		
		 final Movie movie = mList.get(position);
		
		if (Utils.isNotNull(movie.getCover())) {
			// Cover can hold several URLs joined by "|", and only the first is shown:
			// "a.jpg|b.jpg" loads "a.jpg". Without a cover the image is cleared.
			fb.display(holder.image, movie.getCover().split("\\|")[0]);
		} else {
			// Clearing matters because the row may be recycled and would otherwise still show the
			// previous movie's cover.
			holder.image.setImageDrawable(null);
		}
		// The server supplies the rating label, and ": " is appended, so the score text follows
		// it.
		holder.total_t.setText(movie.getRates_txt()+": ");
		
		String version = movie.getVersions();
		// CommonUtil.showVersion sets the badge from the versions string.
		CommonUtil.showVersion(holder.version, version);//属于HD还是3D
		
		holder.name.setText(movie.getTitle());//电影名
		
		// Only "0" and "1" are handled: any other value leaves the play icon as the recycled row
		// had it, and a null value throws NullPointerException.
		if(movie.getHas_video_cover().equals("0")){
			holder.player.setVisibility(View.GONE);
		}else if(movie.getHas_video_cover().equals("1")){
			holder.player.setVisibility(View.VISIBLE);
		}
		
		// The score is on a 10-point scale and is halved for the stars: "8.6" gives 4.3 stars and
		// the text "8.6分". A non-numeric value throws NumberFormatException.
		holder.bar.setRating(Float.parseFloat(movie.getRates())/2);
		holder.pf.setText(movie.getRates()+"分");
		holder.comment.setText(movie.getReview());//简介
		
		// Listeners are set again on every bind and capture this row's final movie, so a recycled
		// row never opens the previous movie.
		holder.ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragment.startFragment(HotMovieDetailFragment.newInstance(movie.getMovie_id()));
			}
		});
		holder.fragment_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The play check is repeated on click, so a movie without a video cover makes the
				// cover area do nothing.
				if(movie.getHas_video_cover().equals("1")){
					Intent intent = new Intent(mFragment.getContext(), VideoActivity.class);
					Bundle bundle = new Bundle();
					// VideoActivity receives the serialized Movie and type 1 inside a nested
					// Bundle under the "bundle" extra.
					bundle.putSerializable("movie", movie);
					bundle.putInt("type", 1);
					intent.putExtra("bundle", bundle);
					mFragment.getContext().startActivity(intent);
				}
				
			}
		});
		return rowView;
	}
/**
 * The Holder caches the row's child views, stored in the view tag, so recycled rows skip
 * findViewById.
 */
public class Holder {
		private ImageView image;
		private TextView name;
		private RatingBar bar;
		private TextView total_t;
		private TextView pf;
		private ImageView version;
		private ImageView player;
		private TextView comment;
		private LinearLayout ll;
		private FrameLayout fragment_layout;
	}
}
