/*
 * Binds activity rows: a poster loaded through FinalBitmap from the getAndroid URL, the trimmed
 * title, the sign-up start time, and the first intro name and value pair. Tapping a row opens
 * ActivitiesDetailFragment for that item. The image loader and a square half-screen-width display
 * config are set up once in the constructor.
 */
package com.ralrilia.filmfly.my.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.activities.activity.ActivitiesDetailFragment;
import com.ralrilia.filmfly.activities.entity.Hot;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class MyActivitiesAdapter extends LListAdapter<Hot> {
	private BaseFragment mFragment;
	private FinalBitmap fb;
	private BitmapDisplayConfig config;
	private View.OnClickListener mClick;

	public MyActivitiesAdapter(BaseFragment mFragment, List<Hot> mList) {
		super(mFragment.getActivity(), mList);
		this.mFragment = mFragment;
		initImage();
	}

	/**
	 * This runs from the constructor after super has set mContext, which FinalBitmap.create and
	 * the display metrics need.
	 */
	private void initImage() {
		// 加载图片初始化
		fb = FinalBitmap.create(mContext);
		fb.configLoadingImage(R.drawable.loading_z);
		config = new BitmapDisplayConfig();
		config.setAnimation(new Animation() {
		});
		config.setAnimationType(0);
		// The config is half the screen width, rounded down, and square. For example, a 720 px
		// screen gives 360 x 360.
		int width = (int) Math.floor((float) (mContext.getResources()
				.getDisplayMetrics().widthPixels) / (float) (2));
		int height = width;
		config.setBitmapHeight(height);
		config.setBitmapWidth(width);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.my_activities_item,
					null);
			holder.activities_img = (ImageView) convertView
					.findViewById(R.id.acities_pic);
			holder.pic_sub = (TextView) convertView.findViewById(R.id.pic_sub);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.address = (TextView) convertView
					.findViewById(R.id.address);
			holder.mLayout = (LinearLayout) convertView
					.findViewById(R.id.activities_detail);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final Hot hot = mList.get(position);
		if (Utils.isNotNull(hot.getAndroid())) {
			fb.display(holder.activities_img, hot.getAndroid());
		} else {
			// Clearing the image stops a recycled row from keeping the previous activity's poster
			// when this item has no URL.
			holder.activities_img.setImageDrawable(null);
		}
		
		// The title must be non-null because trim is called on it.
		holder.name.setText(hot.getTitle().trim());
		// The start time is shown after the fixed label "报名时间:" ("sign-up time").
		holder.time.setText("报名时间:"+hot.getStart_time());
		// The address line is cleared when intro has no entries. It shows the first entry
		// as "name:value", or two spaces when Utils.isNull accepts the name. The ternary covers
		// the whole concatenation.
		if(hot.getIntro()!=null&&hot.getIntro().size()!=0)
		holder.address.setText(Utils.isNull(hot.getIntro().get(0).getName()) ? "  ":hot.getIntro().get(0).getName()+":"+hot.getIntro().get(0).getValue());
		else
		holder.address.setText("");
		// The listener is reset on every bind so each recycled row opens the activity it now
		// shows.
		holder.mLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivitiesDetailFragment frag = ActivitiesDetailFragment
						.newInstance(hot);
				mFragment.startFragment(frag);
			}
		});
		return convertView;
	}

	/**
	 * Caches one row's views; pic_sub is looked up, though getView sets no value on it.
	 */
	public class Holder {
		ImageView activities_img;
		TextView pic_sub;
		TextView name;
		TextView time;
		TextView address;
		LinearLayout mLayout;
	}
}
