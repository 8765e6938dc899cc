/*
 * Shows upcoming films grouped into GroupMovie sections: each section header shows the group's
 * name and each item row shows one Movie from that group's list. Section and item counts are read
 * straight from the data list, so the indexes the sectioned base passes in must stay within it.
 * The constructor stores the fragment before calling initImage, which needs the fragment's Context
 * to build the FinalBitmap loader. The favourite area and the frame hand clicks to the caller's
 * listener with the Movie as the tag, the row opens the detail fragment, and the sale icon opens
 * the ticket-buying fragment.
 */
package com.ralrilia.filmfly.film.adapter;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.hb.views.SectionedBaseAdapter;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.film.activity.BuyCinemaFilmFragment;
import com.ralrilia.filmfly.film.activity.HotMovieDetailFragment;
import com.ralrilia.filmfly.film.entity.GroupMovie;
import com.ralrilia.filmfly.film.entity.Movie;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class WaitingMovieSectionAdapter extends SectionedBaseAdapter {
	private OnClickListener listener;

	/**
	 * The constructor and setData only store the reference, so the adapter reads the caller's list
	 * as it changes.
	 */
	private List<GroupMovie> data;
	private FinalBitmap fb;
	private BitmapDisplayConfig config;
	private BaseFragment mFragment;

	/**
	 * Serves both layouts: the item fields are filled for film rows, and mListView and mTvTitle
	 * only for section headers.
	 */
	public class Holder {

		LinearLayout layout;
		TextView tip_name, name, short_intro, show_info, vote;
		CheckBox checkbox;
		ImageView url, play_imageview;
		ImageView versions;
		FrameLayout frame_layout;
		ImageView sale;
		LinearLayout mll_cb;

		// 分组标题
		MyListView mListView;
		TextView mTvTitle;
	}
	public List<GroupMovie> getData() {
		return data;
	}

	public void setData(List<GroupMovie> data) {
		this.data = data;
	}
	
	public WaitingMovieSectionAdapter(BaseFragment fragment, List<GroupMovie> list,
			OnClickListener listener) {
		super();
		this.mFragment = fragment;
		this.listener = listener;
		this.data=list;
		// This must run after mFragment is assigned, because initImage reads the Context from it.
		initImage();
	}
	/**
	 * 初始化图片加载器
	 */
	@SuppressWarnings("deprecation")
	public void initImage() {
		fb = FinalBitmap.create(mFragment.getContext());
		// Both the in-progress and the failed state show the same placeholder.
		fb.configLoadfailImage(R.drawable.loading_s);
		fb.configLoadingImage(R.drawable.loading_s);
		config = new BitmapDisplayConfig();
		config.setAnimation(new Animation() {});
		config.setAnimationType(0);
		// Same sizing: a 720-pixel-wide screen gives w = 360, so covers are decoded at 360 by 360.
		int w = (int) Math.floor(mFragment.getContext().getResources().getDisplayMetrics().widthPixels / 2);
		config.setBitmapHeight(w);
		config.setBitmapWidth(w);
	}

	@Override
	public Object getItem(int section, int position) {
		return data.get(section).getList().get(position);
	}

	@Override
	public long getItemId(int section, int position) {
		// The id is the position within its section, so the first item of every section has id 0.
		return position;
	}

	@Override
	public int getSectionCount() {
		return data.size();
	}

	@Override
	public int getCountForSection(int section) {
		return data.get(section).getList().size();
	}

	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mFragment.getContext(), R.layout.waiting_item_item, null);// 从xml加载组件
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.waiting_layout);
			holder.checkbox = (CheckBox) convertView
					.findViewById(R.id.waiting_cinema_checkbox);
			holder.name = (TextView) convertView
					.findViewById(R.id.waiting_cinema_name);
			holder.url = (ImageView) convertView.findViewById(R.id.url);
			holder.short_intro = (TextView) convertView
					.findViewById(R.id.waiting_cinema_desc1);
			holder.show_info = (TextView) convertView
					.findViewById(R.id.waiting_cinema_desc2);
			holder.vote = (TextView) convertView.findViewById(R.id.vote);
			holder.versions = (ImageView) convertView.findViewById(R.id.imax);
			holder.play_imageview = (ImageView) convertView
					.findViewById(R.id.play);
			holder.frame_layout = (FrameLayout) convertView
					.findViewById(R.id.frame_layout);
			holder.mll_cb = (LinearLayout) convertView.findViewById(R.id.ll_cb);
			// 售卖
			holder.sale = (ImageView) convertView.findViewById(R.id.sale);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// When data is null or empty, a recycled row keeps whatever it showed before.
		if (data != null && data.size() > 0) {
			final Movie movie=data.get(section).getList().get(position);
			holder.name.setText(movie.getTitle());
			// 加载封面图片
			if (Utils.isNotNull(movie.getCover())) {
				// Only the first URL of a '|'-joined cover list is loaded.
				fb.display(holder.url, movie.getCover().split("\\|")[0], config);
			} else {
				// The placeholder is set explicitly so a recycled row does not keep another film's
				// cover.
				holder.url.setImageResource(R.drawable.loading_s);
			}
			// Values other than "0" or "1" leave the play icon as it was.
			if (movie.getHas_video_cover().equals("0")) {
				holder.play_imageview.setVisibility(View.GONE);
			} else if (movie.getHas_video_cover().equals("1")) {
				holder.play_imageview.setVisibility(View.VISIBLE);
			}
			holder.sale.setTag(movie);
			holder.sale
					.setOnClickListener(listener);
			// 售卖状态为"1"时显示售卖图标，隐藏收藏框
			if (Utils.isNotNull(movie.getSale_status()) && movie.getSale_status().equals("1")) {
				holder.checkbox.setVisibility(View.GONE);
				holder.sale.setVisibility(View.VISIBLE);
				holder.sale.setImageResource(R.drawable.sale);
			} else {
				holder.sale.setVisibility(View.GONE);
				holder.checkbox.setVisibility(View.VISIBLE);
			}
			String versions = movie.getVersions();
			// 判断影片版本信息，显示icon
			if (versions.equals("2D/3D".toUpperCase())
					|| versions.equals("3D".toUpperCase())) {
				holder.versions.setVisibility(View.VISIBLE);
				holder.versions.setImageResource(R.drawable.threed);
			} else if (versions.contains("3D/IMAX".toUpperCase())) {
				holder.versions.setVisibility(View.VISIBLE);
				holder.versions.setImageResource(R.drawable.threedimax);

			} else if (versions.contains("2D/IMAX".toUpperCase())) {
				holder.versions.setVisibility(View.VISIBLE);
				holder.versions.setImageResource(R.drawable.twodimax);
			} else {
				holder.versions.setVisibility(View.GONE);
			}

			holder.vote.setText(movie.getWish_count());
			holder.short_intro.setText(movie.getShort_intro());
			holder.show_info.setText(movie.getShow_info() + "上映");
			// Any has_fav value other than "0" is shown as checked.
			holder.checkbox.setChecked(movie.getHas_fav().equals("0") ? false : true);
			// The Movie is tagged on the container around the checkbox, so the caller's handler
			// receives the film itself rather than a position.
			holder.mll_cb.setTag(movie);
			holder.mll_cb.setOnClickListener(listener);
			// Each bind creates a listener that captures this row's movie, so a recycled view
			// opens the film it now shows.
			holder.layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mFragment.startFragment(HotMovieDetailFragment
							.newInstance(movie.getMovie_id()));
				}
			});
			// Opens the buying flow with the whole Movie object, not just its id.
			holder.sale.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mFragment.startFragment(BuyCinemaFilmFragment
							.newInstance(movie));

				}
			});
			// As with the favourite area, the frame's handler receives the Movie through the tag.
			holder.frame_layout.setTag(movie);
			holder.frame_layout.setOnClickListener(listener);

		}

		return convertView;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		Holder holder = null;
		// Headers use a different layout from items, so their holders carry only the title and
		// list fields.
		if (convertView == null) {
			holder = new Holder();
			
			convertView = View.inflate(mFragment.getContext(),
					R.layout.waiting_item, null);
			holder.mTvTitle = (TextView) convertView
					.findViewById(R.id.waiting_list_tv);
			holder.mListView = (MyListView) convertView
					.findViewById(R.id.waiting_list_listview);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// With empty data gm stays null and a recycled header keeps its old title.
		GroupMovie gm = null;
		if (data != null && data.size() > 0) {
			gm = data.get(section);
		}
		if (gm != null) {
			holder.mTvTitle.setText(gm.getName());
		}
		return convertView;
	}

}
