/*
 * Binds deal rows showing a logo, a title, the selling price, a struck-through standard price and
 * sold info. Rows are read from mShowObjects of the base class, which is also given the ListView.
 * One FinalBitmap loader, set up in initImage, loads each logo decoded at half the screen width.
 */
package com.ralrilia.filmfly.film.adapter;

import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.entity.Tuan;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class TuanAdapter extends BaseTuanFootviewAdapter<Tuan>{

	private BaseFragment mFragment;
	
	private FinalBitmap fb;
	private BitmapDisplayConfig config;

	public TuanAdapter(BaseFragment fragment,ListView mListView) {
		super(fragment.getContext(),mListView);
		mFragment = fragment;

		// initImage must run here, before any getView, because getView uses fb and config.
		initImage();
	}

	private void initImage() {
		fb = FinalBitmap.create(mContext);
		fb.configLoadfailImage(R.drawable.loading_z);
		fb.configLoadingImage(R.drawable.loading_z);
		config = new BitmapDisplayConfig();
		config.setAnimation(new Animation() {
		});
		//去看BitmapDisplayConfig.java这个类的AnimationType属性注释
		config.setAnimationType(0);
		DisplayMetrics outMetrics = mContext.getResources().getDisplayMetrics();
		// Integer division: a 1080-pixel-wide screen gives 540 for both decode dimensions.
		int imageWidth = (int) Math.floor(outMetrics.widthPixels / 2);
		config.setBitmapHeight(imageWidth);
		config.setBitmapWidth(imageWidth);
	}

	@Override
	public View getView(final int i, View convertView, ViewGroup viewGroup) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.tuan_item, null);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
			holder.logo = (ImageView) convertView.findViewById(R.id.logo);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.rect_money = (TextView) convertView.findViewById(R.id.rect_money);
			holder.virtual_money = (TextView) convertView.findViewById(R.id.virtual_money);
			holder.sale_num = (TextView) convertView.findViewById(R.id.sale_num);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final Tuan tuan = mShowObjects.get(i);

		if ( Utils.isNotNull(tuan.getLogo())) {

			// The logo field may list several URLs separated by '|', escaped because split takes a
			// regex; only the first is loaded, so "a.jpg|b.jpg" loads "a.jpg", and a value with no
			// '|' is used whole.
			fb.display(holder.logo, tuan.getLogo().split("\\|")[0], config);
		} else {
			// Setting the placeholder here keeps a recycled row from showing another deal's logo.
			holder.logo.setImageResource(R.drawable.loading_z);
		}
		
		holder.title.setText(tuan.getTitle());
		// The selling price follows a currency sign, so a price of 39.9 shows as ￥39.9.
		holder.rect_money.setText("￥"+tuan.getPrice_sell());
		holder.virtual_money.getPaint().setAntiAlias(true);//抗锯齿
		// The strike-through flag is OR'd into the existing paint flags, so repeating this on a
		// recycled row leaves the flags as they were instead of toggling them.
		holder.virtual_money.getPaint().setFlags(holder.virtual_money.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		holder.virtual_money.setText(tuan.getPrice_standard());
		holder.sale_num.setText(tuan.getSold_info());
		return convertView;
	}

	public class Holder {
		private ImageView logo;
		private TextView title, rect_money, virtual_money, sale_num;
		private LinearLayout layout;
	}
}
