/*
 * Binds a flat list of TipMovie entries to row views for upcoming films, reusing one Holder per
 * inflated row. A row shows its group label only when its name differs from the previous entry's,
 * so consecutive entries that share a name appear under a single label. Covers load asynchronously
 * through FinalBitmap, using one display config sized to half the screen width. The checkbox and
 * the image frame hand clicks to the caller's listener with the row index as the tag, and a tap on
 * the row opens the film's detail fragment.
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
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.activity.HotMovieDetailFragment;
import com.ralrilia.filmfly.film.entity.TipMovie;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

/**
 * 即将上映影片适配器
 */
public class WaitingCinemaAdapter extends LListAdapter<TipMovie> {

	/**
	 * Shared by the checkbox and the frame; the row index is set as each view's tag so the handler
	 * can tell rows apart.
	 */
	private OnClickListener listener;
	private FinalBitmap fb;
	private BitmapDisplayConfig config;
	private BaseFragment mFragment;

	public class Holder{
		LinearLayout layout;
		TextView tip_name;
		CheckBox checkbox;
		TextView name;
		ImageView url;
		TextView short_intro;
		TextView show_info;
		TextView vote;
		TextView versions;
		ImageView play_imageview;
		FrameLayout frame_layout;

	}
	
	public WaitingCinemaAdapter(BaseFragment fragment, List<TipMovie> mList, OnClickListener listener) {
		super(fragment.getActivity(), mList);
		this.listener = listener;
		this.mFragment = fragment;
		fb = FinalBitmap.create(mContext);
		// One config is shared by every row, so the bitmap size is worked out once here rather
		// than per bind.
		config = new BitmapDisplayConfig();
		config.setAnimation(new Animation(){
		});
		config.setAnimationType(0);

		// Integer division happens before floor, so a 1080-pixel or a 1081-pixel screen both give
		// w = 540, a square decode size.
		int w = (int) Math.floor(fragment.getActivity().getResources().getDisplayMetrics().widthPixels / 2);
		config.setBitmapHeight(w);
		config.setBitmapWidth(w);
	}


	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		Holder holder = null;
		// The holder is cached in the view's tag so a recycled row skips inflation and the
		// findViewById lookups.
		if(view == null){
			holder = new Holder();
			view = View.inflate(mContext, R.layout.waiting_cinema_item, null);
			holder.layout = (LinearLayout) view.findViewById(R.id.waiting_layout);
			holder.tip_name = (TextView) view.findViewById(R.id.waiting_tip_name);
			holder.checkbox = (CheckBox) view.findViewById(R.id.waiting_cinema_checkbox);
			holder.name = (TextView) view.findViewById(R.id.waiting_cinema_name);
			holder.url = (ImageView) view.findViewById(R.id.url);
			holder.short_intro = (TextView) view.findViewById(R.id.waiting_cinema_desc1);
			holder.show_info = (TextView) view.findViewById(R.id.waiting_cinema_desc2);
			holder.vote = (TextView) view.findViewById(R.id.vote);
			holder.versions = (TextView) view.findViewById(R.id.imax);
			holder.play_imageview = (ImageView) view.findViewById(R.id.play);
			holder.frame_layout = (FrameLayout) view.findViewById(R.id.frame_layout);
			view.setTag(holder);
		}else{
			holder = (Holder) view.getTag();
		}
		final TipMovie tip=mList.get(i);
		// Entry 0 always shows its label. For names A, A, B the labels are visible, gone, visible.
		// A null or empty name also shows its label.
		if (i!=0&&Utils.isNotNull(tip.getName())&&tip.getName().equals(mList.get(i-1).getName())) {
			holder.tip_name.setVisibility(View.GONE);
		}else {
			holder.tip_name.setVisibility(View.VISIBLE);
		}
		holder.tip_name.setText(tip.getName());
		holder.name.setText(tip.getMoview().getTitle());
		// Clearing first stops a recycled row from showing the previous film's cover while
		// loading, or when this film has no cover.
		holder.url.setImageBitmap(null);
		if(Utils.isNotNull(tip.getMoview().getCover())){
			// The cover field may hold several URLs joined by '|'; only the first is loaded, so
			// "a.jpg|b.jpg" loads "a.jpg".
			fb.display(holder.url, tip.getMoview().getCover().split("\\|")[0], config);
		}
		// Any value other than "0" or "1" leaves the play icon as the row's last bind set it.
		if (tip.getMoview().getHas_video_cover().equals("0")) {
			holder.play_imageview.setVisibility(View.GONE);
		}else if (tip.getMoview().getHas_video_cover().equals("1")) {
			holder.play_imageview.setVisibility(View.VISIBLE);
		}
		String versions=tip.getMoview().getVersions();
		// The matches are case-sensitive. Exactly "2D/3D", or any text containing "IMAX" such as
		// "3D IMAX", gets the blue badge. Exactly "3D" gets green. "2D" hides the badge.
		if (versions.equals("2D 3D".toUpperCase())
				||versions.equals("2D/3D".toUpperCase())
				||versions.indexOf("IMAX")!=-1) {
			holder.versions.setVisibility(View.VISIBLE);
			holder.versions.setText(versions);
			holder.versions.setBackgroundResource(R.drawable.button_blue_normal);
		}else if (versions.equals("3D".toUpperCase())) {
			holder.versions.setVisibility(View.VISIBLE);
			holder.versions.setText(versions);
			holder.versions.setBackgroundResource(R.drawable.button_green_normal);
		}else {
			holder.versions.setVisibility(View.GONE);
		}
		holder.vote.setText(tip.getMoview().getWish_count());
		holder.short_intro.setText(tip.getMoview().getShort_intro());
		holder.show_info.setText(tip.getMoview().getShow_info()+"上映");
		// Any has_fav value other than "0" counts as a favourite.
		holder.checkbox.setChecked(tip.getMoview().getHas_fav().equals("0")?false:true);
		// The tag is rewritten on each bind because a recycled view still carries the index of its
		// previous row.
		holder.checkbox.setTag(i);
		holder.checkbox.setOnClickListener(listener);
		// A new listener is created on each bind so that it captures this row's entry.
		holder.layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragment.startFragment(HotMovieDetailFragment.newInstance(tip.getMoview().getMovie_id()));
				
			}
		});
		holder.frame_layout.setTag(i);
		holder.frame_layout.setOnClickListener(listener);
		return view;
	}
	
}
