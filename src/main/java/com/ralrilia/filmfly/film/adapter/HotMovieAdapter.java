/*
 * Binds a list of Movie entries to rows of the main_film_item layout, reusing each row's views
 * through a Holder kept in the view tag. For each row it loads the first cover URL through
 * FinalBitmap, switches the rating or wish-count badge on sale_color, shows the play icon on
 * has_video_cover and picks a format badge from the versions text. Taps on the row body open the
 * movie's detail fragment, and taps on the sale badge open the cinema purchase fragment, both
 * through the hosting BaseFragment. Taps on the frame layout go to a listener supplied by the
 * caller, which reads the row position from the view tag.
 */
package com.ralrilia.filmfly.film.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.activity.BuyCinemaFilmFragment;
import com.ralrilia.filmfly.film.activity.HotMovieDetailFragment;
import com.ralrilia.filmfly.film.entity.Movie;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class HotMovieAdapter extends LListAdapter<Movie> {

	private FinalBitmap fb;
	private BitmapDisplayConfig config;
	/**
	 * Hosting fragment whose startFragment call is used by the row and sale-badge click handlers.
	 */
	private BaseFragment mFragment;
	/**
	 * Shared listener attached to every row's frame layout; getView tags that layout with the row
	 * position so the listener can tell rows apart.
	 */
	private View.OnClickListener mClick;

	public HotMovieAdapter(BaseFragment fragment, List<Movie> list,
			View.OnClickListener click) {
		super(fragment.getActivity(), list);
		mFragment = fragment;
		mClick = click;
		initImage();
	}

	private void initImage() {
		fb = FinalBitmap.create(mContext);
		// The same loading_s drawable stands in both while a cover loads and when loading fails.
		fb.configLoadfailImage(R.drawable.loading_s);
		fb.configLoadingImage(R.drawable.loading_s);

		// 配置图片加载及显示选项
		config = new BitmapDisplayConfig();
		config.setAnimation(new Animation() {

		});
		config.setAnimationType(0);
		int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;// 获取屏幕宽度
		// Half the screen width in pixels, e.g. 1080 gives 540, set as both the bitmap width and
		// height.
		int imageWidth = (int) Math.floor(screenWidth / 2);
		config.setBitmapHeight(imageWidth);
		config.setBitmapWidth(imageWidth);
	}

	public class Holder {
		ImageView imageView;
		ImageView versions;
		TextView cinema_name;
		TextView short_intro;
		TextView show_info;
		TextView rate;
		TextView tv_info;
		ImageView sale;
		LinearLayout ll;
		ImageView play_imageview;
		FrameLayout frame_layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A null convertView means a fresh row is inflated and its child views are looked up once;
		// otherwise the Holder stored in the tag is reused.
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.main_film_item, null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.conver);
			holder.versions = (ImageView) convertView.findViewById(R.id.imax);
			holder.cinema_name = (TextView) convertView
					.findViewById(R.id.cinema_name);
			holder.short_intro = (TextView) convertView
					.findViewById(R.id.short_intro);
			holder.show_info = (TextView) convertView
					.findViewById(R.id.show_info);
			holder.rate = (TextView) convertView.findViewById(R.id.rates);
			holder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
			holder.sale = (ImageView) convertView.findViewById(R.id.sale);
			holder.ll = (LinearLayout) convertView.findViewById(R.id.ll);
			holder.play_imageview = (ImageView) convertView
					.findViewById(R.id.play);
			holder.frame_layout = (FrameLayout) convertView
					.findViewById(R.id.frame_layout);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final Movie data = mList.get(position);

		if (Utils.isNotNull(data.getCover())) {
			// Cover may hold several URLs separated by '|'; only the first is loaded, e.g.
			// "a.jpg|b.jpg" loads "a.jpg".
			fb.display(holder.imageView, data.getCover().split("\\|")[0]);
		} else {
			// Clearing the image keeps a recycled row from still showing the previous movie's
			// cover.
			holder.imageView.setImageDrawable(null);
		}
		// Sale color "2" shows the rating followed by the points suffix "分"; "1" shows the wish
		// count followed by " 人想看" (people want to see) with the sale drawable.
		if (data.getSale_color().equals("2")) {
			holder.sale.setBackgroundResource(R.drawable.unsalefive);
			holder.rate.setText(data.getRates());
			holder.tv_info.setText("分");
		} else if (data.getSale_color().equals("1")) {
			holder.rate.setText(data.getWish_count());
			holder.sale.setBackgroundResource(R.drawable.sale);
			holder.tv_info.setText(" 人想看");
		}

		// "0" hides the play icon and "1" shows it; the row's video state comes only from this
		// flag.
		if (data.getHas_video_cover().equals("0")) {
			holder.play_imageview.setVisibility(View.GONE);
		} else if (data.getHas_video_cover().equals("1")) {
			holder.play_imageview.setVisibility(View.VISIBLE);
		}
		holder.cinema_name.setText(data.getTitle());
		holder.short_intro.setText(data.getShort_intro());
		holder.show_info.setText(data.getShow_info());

		String versions = data.getVersions();

		data.getBgc();

		// The checks run in order, so an exact "2D/3D" or "3D" gets the 3D badge first;
		// "2D/3D/IMAX" fails both equals checks but contains "3D/IMAX" and gets the 3D IMAX badge.
		// Any text matching none of the branches hides the badge.
		if (versions.equals("2D/3D".toUpperCase())
				|| versions.equals("3D".toUpperCase())) {
			holder.versions.setVisibility(View.VISIBLE);
			holder.versions.setImageResource(R.drawable.threed);
		} else if (versions.contains("3D/IMAX".toUpperCase())) {
			holder.versions.setVisibility(View.VISIBLE);
			holder.versions.setImageResource(R.drawable.threedissfive);
		} else if (versions.contains("2D/IMAX".toUpperCase())) {
			holder.versions.setVisibility(View.VISIBLE);
			holder.versions.setImageResource(R.drawable.twodimaxfive);
		} else {
			holder.versions.setVisibility(View.GONE);
		}

		// Tapping the row body opens the detail fragment for this movie's id; data is final so
		// each listener keeps the movie bound at that moment.
		holder.ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFragment.startFragment(HotMovieDetailFragment
						.newInstance(data.getMovie_id()));
			}
		});

		holder.sale.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the detail screen, the purchase fragment receives the whole Movie object
				// rather than just its id.
				mFragment.startFragment(BuyCinemaFilmFragment.newInstance(data));
			}
		});

		// Position is refreshed on every bind, so a recycled frame layout reports its current row
		// to the shared listener.
		holder.frame_layout.setTag(position);
		holder.frame_layout.setOnClickListener(mClick);

		return convertView;
	}
}
