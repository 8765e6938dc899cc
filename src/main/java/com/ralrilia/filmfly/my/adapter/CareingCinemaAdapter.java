/*
 * Binds movie rows in a list: a cover image loaded through FinalBitmap, a sale badge with either a
 * score or a wish count chosen by sale status, a play icon shown by video flag, and the title,
 * intro and release time. The constructor sets up the shared image loader and a square display
 * config half the screen wide. Each row has three tap targets. The badge starts the buy flow, the
 * text block opens the movie detail fragment, and the frame launches VideoActivity with the movie
 * in a bundle.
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
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.film.activity.BuyCinemaFilmFragment;
import com.ralrilia.filmfly.film.activity.HotMovieDetailFragment;
import com.ralrilia.filmfly.film.activity.VideoActivity;
import com.ralrilia.filmfly.film.entity.Movie;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class CareingCinemaAdapter extends LListAdapter<Movie> {
	private BitmapDisplayConfig config;
	private FinalBitmap fb;
	private BaseFragment mFragment;

	public CareingCinemaAdapter(BaseFragment mFragment, List<Movie> mList) {
		super(mFragment.getActivity(), mList);
		this.mFragment = mFragment;
		// 加载图片初始化
		fb = FinalBitmap.create(mContext);
		// The same placeholder drawable is used while an image loads and when it fails, so both
		// states look alike.
		fb.configLoadfailImage(R.drawable.loading_s);
		fb.configLoadingImage(R.drawable.loading_s);
		config = new BitmapDisplayConfig();
		// An empty anonymous Animation subclass is set with animation type 0.
		config.setAnimation(new Animation() {
		});
		config.setAnimationType(0);
		// The size is half the screen width, rounded down, and the height is the same, so it is
		// square. For example, a 1080 px wide screen gives 540 x 540.
		int width = (int) Math.floor((float) (mContext.getResources()
				.getDisplayMetrics().widthPixels) / (float) (2));
		int height = width;
		config.setBitmapHeight(height);
		config.setBitmapWidth(width);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Views are looked up only once per inflated row and kept in the tag. Recycled rows carry
		// the previous row's state, so every widget is rewritten below.
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.careing_film_item,
					null);
			holder.conver = (ImageView) convertView.findViewById(R.id.conver);
			holder.player = (ImageView) convertView.findViewById(R.id.play);
			holder.cinema_name = (TextView) convertView
					.findViewById(R.id.cinema_name);
			holder.short_intro = (TextView) convertView
					.findViewById(R.id.short_intro);
			holder.short_info = (TextView) convertView
					.findViewById(R.id.show_info);
			holder.imax = (ImageView) convertView.findViewById(R.id.imax);
			holder.tv_vote = (TextView) convertView.findViewById(R.id.tv_vote);
			holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
			holder.sale = (ImageView) convertView.findViewById(R.id.sale);
			holder.ll = (LinearLayout) convertView.findViewById(R.id.ll);
			holder.fragment_layout = (FrameLayout) convertView
					.findViewById(R.id.frame_layout);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final Movie data = mList.get(position);
		
		if (Utils.isNotNull(data.getCover())) {
			// The cover string can hold several URLs joined by '|', and only the first is shown:
			// "a.jpg|b.jpg" shows "a.jpg". The pipe is escaped because split takes a regex, where
			// '|' means alternation.
			fb.display(holder.conver, data.getCover().split("\\|")[0]);
		} else {
			// Clearing the image stops a recycled row from showing the previous movie's cover.
			holder.conver.setImageDrawable(null);
		}
		
		// Visibility is reset on every bind because the last branch below hides the badge, and a
		// recycled view may still be hidden.
		holder.sale.setVisibility(View.VISIBLE);
		// sale_status and sale_txt must be non-null here, since equals is called on them. Status
		// "1" with text "购票" shows the rating (or "0.0" when empty) with 分. Status "1" with any
		// other text, or status "2", shows the wish count with the sale badge. Any other status
		// shows the wish count and hides the badge.
		if (data.getSale_status().equals("1")) {
			if (data.getSale_txt().equals("购票")) {
				holder.tv_vote.setText(Utils.isNotNull(data.getRates()) ? data.getRates(): "0.0");
				holder.tv_unit.setText("分");
				holder.sale.setBackgroundResource(R.drawable.unsalefive);
			} else {
				holder.tv_vote.setText("" + data.getWish_count());
				holder.tv_unit.setText("人想看");
				holder.sale.setBackgroundResource(R.drawable.sale);
			}
		} else if ("2".equalsIgnoreCase(data.getSale_status())) {
			holder.tv_vote.setText("" + data.getWish_count());
			holder.tv_unit.setText("人想看");
			holder.sale.setBackgroundResource(R.drawable.sale);
		} else {
			holder.tv_vote.setText("" + data.getWish_count());
			holder.tv_unit.setText("人想看");
			holder.sale.setVisibility(View.GONE);
		}

		// Only "0" and "1" change the play icon, and has_video_cover must be non-null. Any other
		// value leaves whatever visibility the recycled view had.
		if (data.getHas_video_cover().equals("0")) {
			holder.player.setVisibility(View.GONE);
		} else if (data.getHas_video_cover().equals("1")) {
			holder.player.setVisibility(View.VISIBLE);
		}
		holder.cinema_name.setText(data.getTitle());
		holder.short_intro.setText(data.getShort_intro());
		holder.short_info.setText(data.getRelease_time());

		String versions = data.getVersions();
		String bgc = data.getBgc();
		CommonUtil.showVersion(holder.imax, versions);
		// All three listeners are set on every bind so each closure captures this row's movie. A
		// recycled row would otherwise open the movie it showed before.
		holder.sale.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 进入购票流程
				mFragment.startFragment(BuyCinemaFilmFragment.newInstance(data));
			}
		});
		holder.ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFragment.startFragment(HotMovieDetailFragment
						.newInstance(data.getMovie_id()));
			}
		});
		holder.fragment_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// VideoActivity gets a nested Bundle under the extra key "bundle", holding the
				// movie as a Serializable under "movie" and the int 1 under "type".
				Intent intent = new Intent(mFragment.getContext(),
						VideoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("movie", data);
				bundle.putInt("type", 1);
				intent.putExtra("bundle", bundle);
				mFragment.getContext().startActivity(intent);
			}
		});
		return convertView;
	}

	public class Holder {
		private ImageView conver;
		private ImageView player;
		private TextView cinema_name;
		private TextView short_intro;
		private TextView short_info;
		private ImageView imax;
		private TextView tv_vote;
		private TextView tv_unit;
		private ImageView sale;
		private LinearLayout ll;

		private FrameLayout fragment_layout;
	}
}
