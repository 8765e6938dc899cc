/*
 * Adapts a list of ThirdPay options into rows with an icon, a title and a checkbox. Checkbox
 * states live in the static isSelected map keyed by row position, and initBoolean sets every
 * position to false. Icons load through FinalBitmap with a square size of half the screen width.
 */
package com.ralrilia.filmfly.my.activity;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.entity.ThirdPay;

import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class ThirdAdapter extends LListAdapter<ThirdPay> {
	private FinalBitmap fb;
	private BitmapDisplayConfig config;
	
	/**
	 * Static, so the map is shared by every ThirdAdapter instance; keys are list positions.
	 */
	public static  HashMap<Integer,Boolean>isSelected;
	
	public ThirdAdapter(BaseFragment fragment, List<ThirdPay> list) {
		super(fragment.getActivity(), list);
		fb=FinalBitmap.create(mContext);
		config=new BitmapDisplayConfig();
		config.setAnimation(new Animation() {
			
		});
		config.setAnimationType(0);
		// Integer division happens first, so floor has no effect; a 1080-pixel-wide screen gives
		// 540.
		int width = (int) Math.floor(mContext.getResources().getDisplayMetrics().widthPixels/2);
		config.setBitmapHeight(width);
		config.setBitmapWidth(width);
	}
	
	/*
	 * 初始化数据
	 */
	public void initBoolean(){
		// Must be called before the list is shown and after it grows, since getView unboxes
		// isSelected.get(position) for each row.
		isSelected=new HashMap<Integer, Boolean>();
		for (int i = 0; i < mList.size(); i++) {
			isSelected.put(i, false);
		}
	}
	
	public class Holder{
		CheckBox cb_ye_item;
		TextView title;
		ImageView iv_ye_item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
 		View view;
 		// Holder is cached in the view tag so recycled rows skip the findViewById lookups.
 		if (convertView==null) {
 			holder=new Holder();
			view=View.inflate(mContext, R.layout.order_option_item, null);
			holder.iv_ye_item=(ImageView) view.findViewById(R.id.iv_ye_item);
			holder.title=(TextView) view.findViewById(R.id.title);
			holder.cb_ye_item=(CheckBox) view.findViewById(R.id.cb_ye_item);
			view.setTag(holder);
		}else {
			view=convertView;
			holder=(Holder) view.getTag();
		}
		ThirdPay item = mList.get(position);
		if (Utils.isNotNull(item.getIcon())) {
			fb.display(holder.iv_ye_item, item.getIcon(), config);
		}
		holder.title.setText(item.getTitle());
		
		//选择的多选按钮
		holder.cb_ye_item.setChecked(isSelected.get(position));
		
		return view;
	}
	

}
