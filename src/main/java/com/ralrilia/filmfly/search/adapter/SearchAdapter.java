/*
 * Binds search results, grouped as GroupArticle items, into list rows that each show a header
 * (icon, title, intro, time) above a nested list of the group's ArticleDetail entries. The outer
 * getView fills a row and gives the group's detail list to a new SearchSubAdapter. That inner
 * class uses the outer adapter's fb loader, mContext and fragment. Both adapters keep found views
 * in the shared Holder, and each fills only its own fields. Tapping a detail cell opens
 * SearchDetailFragment for that article through the owning fragment.
 */
package com.ralrilia.filmfly.search.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.search.activity.SearchDetailFragment;
import com.ralrilia.filmfly.search.entity.ArticleDetail;
import com.ralrilia.filmfly.search.entity.GroupArticle;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class SearchAdapter extends LListAdapter<GroupArticle> {
	private BaseFragment fragment;
	private FinalBitmap fb;
	/**
	 * Used only for group icons; detail covers are shown without it.
	 */
	private  BitmapDisplayConfig config;

	public class Holder {
		private ImageView pic;
		private FrameLayout frame;
		private TextView pic_sub;
		private MyListView mlistview;
		private ImageView iv_icon;
		private TextView search_title;
		private TextView search_title_sub;
		private TextView data;
		private LinearLayout layout;
	}

	public SearchAdapter(BaseFragment fragment,List<GroupArticle> list) {
		super(fragment.getActivity(), list);
		this.fragment=fragment;
		initImage();
	}
	private void initImage() {
		fb = FinalBitmap.create(mContext);
		fb.configLoadingImage(R.drawable.loading);
		
		config = new BitmapDisplayConfig();
		// An empty Animation subclass with type 0 is passed in place of a real transition.
		config.setAnimation(new Animation() {});
		config.setAnimationType(0);
		// Images are sized to half the screen width
		int screenWidth = (int) Math.floor(mContext.getResources().getDisplayMetrics().widthPixels/2);
		config.setBitmapHeight(screenWidth);
		config.setBitmapWidth(screenWidth);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		View view = convertView;
		if (view == null) {
			holder = new Holder();
			view = View.inflate(mContext, R.layout.search_item_fragment, null);
			holder.mlistview=(MyListView) view.findViewById(R.id.search_list_listview);
			
			holder.layout=(LinearLayout) view.findViewById(R.id.search_title_layout);
			holder.iv_icon=(ImageView)view.findViewById(R.id.iv_icon);
			holder.search_title=(TextView)view.findViewById(R.id.search_title);
			holder.search_title_sub=(TextView)view.findViewById(R.id.search_title_sub);
			holder.data=(TextView)view.findViewById(R.id.search_data);
			
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		final GroupArticle acticle=mList.get(position);
		if (Utils.isNotNull(acticle.getIcon())) {
			fb.display(holder.iv_icon, acticle.getIcon(),config);
		} else {
			// A recycled row would otherwise keep the previous group's icon.
			holder.iv_icon.setImageDrawable(null);
		}
		// Rows next to each other with the same id share one header. For ids A, A, B, rows 0 and 2
		// show it and row 1 hides it. Both branches set visibility because a recycled view keeps
		// its last state.
		if (position==0) {
			holder.layout.setVisibility(View.VISIBLE);
		}else {
			if (Utils.isNotNull(acticle.getId()) && acticle.getId().equals(mList.get(position-1).getId())) {
				holder.layout.setVisibility(View.GONE);
			}else {
				holder.layout.setVisibility(View.VISIBLE);
			}
		}	
		holder.search_title.setText(acticle.getTitle());
		holder.search_title_sub.setText(acticle.getIntro());
		holder.data.setText(acticle.getTime());
		// A fresh sub-adapter is made on each bind, so the nested list always reflects this
		// position's group.
		holder.mlistview.setAdapter(new SearchSubAdapter(acticle.getList()));
		return view;
	}

	public class SearchSubAdapter extends BaseAdapter {
		
		private List<ArticleDetail> detail;
		
		public SearchSubAdapter(List<ArticleDetail> detail) {
			this.detail=detail;
		}
		
		@Override
		public int getCount() {
			// A null detail list shows as an empty nested list.
			return detail == null ? 0 : detail.size();
		}

		@Override
		public Object getItem(int position) {
			return detail.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			View view = convertView;
			if (view == null) {
				holder = new Holder();
				view = View.inflate(mContext, R.layout.search_item, null);
				holder.frame=(FrameLayout) view.findViewById(R.id.search_detail);
				holder.pic=(ImageView) view.findViewById(R.id.search_article_img);
				holder.pic_sub=(TextView) view.findViewById(R.id.pic_sub);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			final ArticleDetail det=detail.get(position);
			if (Utils.isNotNull(det.getCover())) {
				// A cover may hold several URLs joined by '|'. Only the first is loaded, so
				// "a.jpg|b.jpg" shows a.jpg.
				fb.display(holder.pic, det.getCover().split("\\|")[0]);
			} else {
				holder.pic.setImageDrawable(null);
			}
			holder.pic_sub.setText(det.getTitle().trim());
			// The listener is replaced on every bind so a recycled frame opens the article it now
			// shows, not an earlier one.
			holder.frame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the article id and an empty string as the second argument.
					fragment.startFragment(SearchDetailFragment.newInstance(det.getId(), ""));
				}
			});
			return view;
		}
		
	}

}
