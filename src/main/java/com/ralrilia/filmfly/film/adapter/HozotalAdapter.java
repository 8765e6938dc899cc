/*
 * Binds a list of Casts entries to rows of the movie_actor_item layout, each with a rounded avatar
 * image and two text lines for the name and the getPlay text. Views are looked up once per
 * inflated row and reused through a Holder in the view tag. Avatars load through FinalBitmap with
 * loading_z as the loading placeholder.
 */
package com.ralrilia.filmfly.film.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.widget.RoundAngleImageView;
import com.ralrilia.filmfly.film.entity.Casts;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class HozotalAdapter extends LListAdapter<Casts> {
	private FinalBitmap fb;
	private BitmapDisplayConfig config;

	public HozotalAdapter(BaseFragment fragment, List<Casts> list) {
		super(fragment.getActivity(), list);
		// Only a loading image is configured here, so there is no separate drawable for a failed
		// load.
		fb = FinalBitmap.create(mContext);
		fb.configLoadingImage(R.drawable.loading_z);
		config = new BitmapDisplayConfig();
		config.setAnimation(new Animation() {

		});
		config.setAnimationType(0);
		int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;// 获取屏幕宽度
		// Half the screen width in pixels, e.g. 720 gives 360, used for both bitmap dimensions.
		int imageWidth = (int) Math.floor(screenWidth / 2);
		config.setBitmapHeight(imageWidth);
		config.setBitmapWidth(imageWidth);
	}

	public class Holder {
		RoundAngleImageView image;// 演员图片
		TextView actor;// 演员姓名
		TextView actor_sub;// 演员称号
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A fresh row is inflated only when there is no view to recycle; recycled rows take their
		// Holder from the tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.movie_actor_item,
					null);
			holder.image = (RoundAngleImageView) convertView
					.findViewById(R.id.round);
			holder.actor = (TextView) convertView.findViewById(R.id.actor1);
			holder.actor_sub = (TextView) convertView.findViewById(R.id.actor2);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Casts casts = mList.get(position);
		if (Utils.isNotNull(casts.getAvatar())) {
			// The avatar may list several URLs separated by '|', and the first is used. When the
			// avatar is empty, the loading placeholder is shown instead.
			fb.display(holder.image, casts.getAvatar().split("\\|")[0]);
		} else {
			holder.image.setImageResource(R.drawable.loading_z);
		}
		// Name and getPlay text are set on every bind, so recycled rows never keep the previous
		// actor's text.
		holder.actor.setText(casts.getName());
		holder.actor_sub.setText(casts.getPlay());

		return convertView;
	}

}
