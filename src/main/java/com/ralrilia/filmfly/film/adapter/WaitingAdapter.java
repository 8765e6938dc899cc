/*
 * Shows movies in named groups: each outer row has a title and a nested MyListView. Every bind
 * gives that nested list a new WaitingItemAdapter over the group's movies. The item adapter is an
 * inner class, so it uses the outer mContext, mFragment and listener. A movie row shows a cover,
 * title, intro, release info, wish count, a version badge and a favourite checkbox. Tapping the
 * row opens HotMovieDetailFragment. The checkbox area and the cover frame go to the given
 * listener, with the Movie as the view's tag.
 */
package com.ralrilia.filmfly.film.adapter;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.film.activity.HotMovieDetailFragment;
import com.ralrilia.filmfly.film.entity.GroupMovie;
import com.ralrilia.filmfly.film.entity.Movie;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class WaitingAdapter extends LListAdapter<GroupMovie>{
	
	private BaseFragment mFragment;
	/**
	 * Supplied by the caller and attached to the checkbox area and the cover frame of every movie
	 * row; it must read the Movie from v.getTag() to know which row was tapped.
	 */
	private View.OnClickListener listener;

	public WaitingAdapter(BaseFragment fragment, List<GroupMovie> list,View.OnClickListener listener) {
		super(fragment.getActivity(), list);
		mFragment = fragment;
		this.listener=listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.waiting_item, null);
			holder.mTvTitle = (TextView) convertView.findViewById(R.id.waiting_list_tv);
			holder.mListView = (MyListView) convertView.findViewById(R.id.waiting_list_listview);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		GroupMovie groupMovie = mList.get(position);
		// The nested adapter is rebuilt on every bind, so a recycled row always shows its current
		// group's movies; the group's position is passed as subPosition.
		holder.mListView.setAdapter(new WaitingItemAdapter(groupMovie.getList(),position));
		if (groupMovie != null) {
			holder.mTvTitle.setText(groupMovie.getName());
		}
		return convertView;
	}

	/**
	 * One holder type serves both levels: outer rows use mTvTitle and mListView, movie rows use
	 * the other fields.
	 */
	public class Holder {
		TextView mTvTitle;
		MyListView mListView;
		FrameLayout frame_layout;
		LinearLayout layout;
		TextView name, short_intro, show_info, vote, tip_name;
		CheckBox checkbox;
		ImageView url,versions,play_imageview;
		LinearLayout mll_cb;
	}
	
	/**
	 * Lists the movies of one group.
	 */
	public class WaitingItemAdapter extends BaseAdapter {

		/**
		 * Each item adapter gets its own loader and display config from initImage, made in its
		 * constructor.
		 */
		private FinalBitmap fb;
		private BitmapDisplayConfig config;
		private List<Movie> mList;
		/**
		 * Position, in the outer adapter, of the group that owns this movie list.
		 */
		private int subPosition;

		public WaitingItemAdapter(List<Movie> list,int subPosition) {
			this.mList = list;
			this.subPosition=subPosition;
			initImage();
		}

		public void initImage() {
			fb = FinalBitmap.create(mContext);
			config = new BitmapDisplayConfig();
			config.setAnimation(new Animation() {
			});
			// 去看BitmapDisplayConfig.java这个类的AnimationType属性注释
			config.setAnimationType(0);
			DisplayMetrics outMetrics = mContext.getResources().getDisplayMetrics();
			// Integer division: a 1080-pixel-wide screen gives 540 for both decode dimensions.
			int imageWidth = (int) Math.floor(outMetrics.widthPixels / 2);
			config.setBitmapHeight(imageWidth);
			config.setBitmapWidth(imageWidth);
		}

		@Override
		public int getCount() {
			// A group whose movie list is null shows no rows.
			return mList == null ?  0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.waiting_item_item, null);
				holder.layout = (LinearLayout) convertView.findViewById(R.id.waiting_layout);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.waiting_cinema_checkbox);
				holder.name = (TextView) convertView.findViewById(R.id.waiting_cinema_name);
				holder.url = (ImageView) convertView.findViewById(R.id.url);
				holder.short_intro = (TextView) convertView.findViewById(R.id.waiting_cinema_desc1);
				holder.show_info = (TextView) convertView.findViewById(R.id.waiting_cinema_desc2);
				holder.vote = (TextView) convertView.findViewById(R.id.vote);
				holder.versions = (ImageView) convertView.findViewById(R.id.imax);
				holder.play_imageview=(ImageView) convertView.findViewById(R.id.play);
				holder.frame_layout = (FrameLayout) convertView.findViewById(R.id.frame_layout);
				holder.mll_cb= (LinearLayout) convertView.findViewById(R.id.ll_cb);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final Movie movie = mList.get(position);
			holder.name.setText(movie.getTitle());
			if (Utils.isNotNull(movie.getCover())) {
				// Loads only the first URL of a '|'-separated cover list, so "a.jpg|b.jpg" loads
				// "a.jpg".
				fb.display(holder.url, movie.getCover().split("\\|")[0]);
			} else {
				holder.url.setImageDrawable(null);
			}
			
			// "0" hides the play icon and "1" shows it; any other value leaves the visibility the
			// recycled row already had.
			if(movie.getHas_video_cover().equals("0")){
				holder.play_imageview.setVisibility(View.GONE);
			}else if(movie.getHas_video_cover().equals("1")){
				holder.play_imageview.setVisibility(View.VISIBLE);
			}
			
			String versions=movie.getVersions();
			// The match is exact and case-sensitive, and the literals are already upper case, so
			// toUpperCase leaves them as written. "2D/3D" and "3D" get the 3D badge, "3D/IMAX" and
			// "2D/IMAX" get their own, and anything else, such as "2D" or "3d", hides the badge.
			if (versions.equals("2D/3D".toUpperCase()) || versions.equals("3D".toUpperCase())) {
				holder.versions.setVisibility(View.VISIBLE);
				holder.versions.setBackgroundResource(R.drawable.threed);
			} else if (versions.equals("3D/IMAX".toUpperCase())) {
				holder.versions.setVisibility(View.VISIBLE);
				holder.versions.setBackgroundResource(R.drawable.threedimax);
			} else if (versions.equals("2D/IMAX".toUpperCase())) {
				holder.versions.setVisibility(View.VISIBLE);
				holder.versions.setBackgroundResource(R.drawable.twodimax);
			} else {
				holder.versions.setVisibility(View.GONE);
			}

			holder.vote.setText(movie.getWish_count());
			holder.short_intro.setText(movie.getShort_intro());
			holder.show_info.setText(movie.getShow_info() + "上映");
			// Checked for every value except "0", so "1" or any other string shows as a favourite.
			holder.checkbox.setChecked(!movie.getHas_fav().equals("0"));
			// The Movie is stored as the tag so the shared listener can tell which movie's
			// checkbox area was tapped.
			holder.mll_cb.setTag(movie);
			holder.mll_cb.setOnClickListener(listener);
			
			holder.layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mFragment.startFragment(HotMovieDetailFragment.newInstance(movie.getMovie_id()));
				}
			});
			// Same tag scheme for the cover frame, which goes to the same listener.
			holder.frame_layout.setTag(movie);
			holder.frame_layout.setOnClickListener(listener);
			return convertView;
		}
	}
}
