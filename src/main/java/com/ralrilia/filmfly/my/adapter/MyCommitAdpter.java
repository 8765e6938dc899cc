/*
 * Fills the rows of a list of the user's own reviews from ReViewMine items, using the view-holder
 * pattern: getView inflates my_comments_item only when no view is recycled, and caches its child
 * views in a Holder stored as the view's tag. Each row shows the review text, a rating bar at half
 * the numeric rate, the first movie cover image, title, intro, genres, a version badge, vote and
 * reply counts and the publish time. The like and comment areas carry the row position as their
 * tag and share the one click listener passed in, so that listener can map a tap back to an item.
 */
package com.ralrilia.filmfly.my.adapter;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.my.entity.ReViewMine;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class MyCommitAdpter extends LListAdapter<ReViewMine> {

	private FinalBitmap fb;

	private BitmapDisplayConfig config;
	private BaseFragment mFragment;
	private View.OnClickListener listener;

	/**
	 * Sets up the FinalBitmap loader with the same placeholder drawable for loading and for failed
	 * images, and sizes the display config to a square of half the screen width, e.g. a
	 * 1080-pixel-wide screen gives 540×540.
	 */
	public MyCommitAdpter(BaseFragment fragment,List<ReViewMine> mComList,
			View.OnClickListener listener) {
		super(fragment.getActivity(), mComList);
		this.mFragment = fragment;
		this.listener = listener;
		fb = FinalBitmap.create(mContext);
		fb.configLoadfailImage(R.drawable.loading_s);
		fb.configLoadingImage(R.drawable.loading_s);
		config = new BitmapDisplayConfig();
		config.setAnimation(new Animation() {
		});
		config.setAnimationType(0);

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int hval=((int) Math.floor(dm.widthPixels / 2));

		config.setBitmapHeight(hval);
		config.setBitmapWidth(hval);

	}

	/**
	 * Caches the row's child views so a recycled convertView skips the findViewById lookups on
	 * later binds.
	 */
	public class Holder {
		LinearLayout rl_discuss;
		TextView tv_content;
		ImageView iv_moviepic;
		TextView tv_count;
		TextView tv_moviename;
		TextView tv_movieintro;
		TextView tv_movieplan;
		RatingBar bar;
		TextView discuss_good_count,discuss_reply_count,movie_dis_date;
		ImageView version,iv_good;
		LinearLayout ll_good,ll_commments;

	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.my_comments_item, null);
			holder.rl_discuss = (LinearLayout) convertView.findViewById(R.id.rl_discuss);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.iv_moviepic = (ImageView) convertView.findViewById(R.id.iv_moviepic);
			holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
			holder.tv_moviename = (TextView) convertView.findViewById(R.id.tv_moviename);
			holder.tv_movieintro = (TextView) convertView.findViewById(R.id.tv_movieintro);
			holder.tv_movieplan = (TextView) convertView.findViewById(R.id.tv_movieplan);
			holder.bar = (RatingBar) convertView.findViewById(R.id.rb);
			holder.discuss_good_count = (TextView) convertView.findViewById(R.id.discuss_good_count);
			holder.discuss_reply_count = (TextView) convertView.findViewById(R.id.discuss_reply_count);
			holder.movie_dis_date = (TextView) convertView.findViewById(R.id.movie_dis_date);
			
			convertView.setTag(holder);
			holder.version=(ImageView) convertView.findViewById(R.id.versions);
			holder.ll_good = (LinearLayout) convertView.findViewById(R.id.ll_good);
			holder.ll_commments = (LinearLayout) convertView.findViewById(R.id.ll_commments);
			holder.iv_good = (ImageView) convertView.findViewById(R.id.iv_good);
		} else {
			holder = (Holder) convertView.getTag();
		}

		ReViewMine discussmine = mList.get(position);// 获得数据
		
		
	
		
		holder.ll_good.setTag(position);
		holder.ll_commments.setTag(position);
		
		holder.tv_content.setText(discussmine.getContent());
		
		// The rate string is parsed as a float and halved for the five-star bar, so a rate of "8"
		// shows 4 stars next to the text "8分"; a non-numeric rate makes Float.valueOf throw.
		holder.bar.setRating(Float.valueOf(discussmine.getRates()) / 2);
		holder.tv_count.setText(discussmine.getRates()+"分");
		if (Utils.isNotNull(discussmine.getMovie_cover())) {

			String suffix = discussmine.getMovie_cover();

			// The cover field may hold several images separated by "|", and only the first is
			// loaded, e.g. "a.jpg|b.jpg" loads "a.jpg".
			String[] img = suffix.split("\\|");

			fb.display(holder.iv_moviepic, img[0]);
		}
		holder.tv_moviename.setText(discussmine.getMovie_title());
		holder.tv_movieintro.setText(discussmine.getMovie_short_intro());
		holder.tv_movieplan.setText(discussmine.getMovie_genres());
		
		//是否点赞
		if(discussmine.getHas_voted().equals("1")){
			// Only the exact string "1" from getHas_voted selects the blue icon; any other value,
			// such as "0", gets the plain one.
			holder.iv_good.setImageResource(R.drawable.movie_good_blue);
		}else{
			holder.iv_good.setImageResource(R.drawable.movie_good);
		}
		
		holder.discuss_good_count.setText(discussmine.getVotes());
		holder.discuss_reply_count.setText(discussmine.getComments());

		String versionstr = discussmine.getMovie_versions();
		CommonUtil.showVersion(holder.version, versionstr);
		
		holder.movie_dis_date.setText(discussmine.getPub_time());
		holder.ll_good.setTag(position);
		// The position tags are set before the shared listener is attached, so its handler can
		// read the tag and find the item in mList.
		holder.ll_good.setOnClickListener(listener);
		holder.ll_commments.setTag(position);
		holder.ll_commments.setOnClickListener(listener);

		return convertView;

	}
}
