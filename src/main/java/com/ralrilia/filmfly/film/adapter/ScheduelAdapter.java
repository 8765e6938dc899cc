/*
 * Binds each SubScheduel's schedule into a row with time, language and type, hall, end time, price
 * with its unit, and either an activity label or a struck-through standard price. Tapping the seat
 * area opens BuyTicketsFragment through the owning fragment, passing the plan id and the movie
 * held in mMovie. This happens only for status "1", the same status that enables the button.
 * Visibility and enabled state are set on both sides of each condition, so recycled rows do not
 * keep earlier values.
 */
package com.ralrilia.filmfly.film.adapter;

import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.film.activity.BuyTicketsFragment;
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.film.entity.SubScheduel;

import java.util.List;

/**
 * 影院详情的影院排期
 */
public class ScheduelAdapter extends LListAdapter<SubScheduel> {
    /**
     * Used at click time to push the purchase fragment; the constructor also takes this fragment's
     * activity as the adapter context.
     */
    private BaseFragment mFragment;
    /**
     * Read when a row is clicked rather than when it is bound, so a movie set after binding is
     * still passed to the purchase fragment.
     */
    private Movie mMovie;
    
    
	public Movie getmMovie() {
		return mMovie;
	}


	public void setmMovie(Movie mMovie) {
		this.mMovie = mMovie;
	}


	public ScheduelAdapter(BaseFragment context, List<SubScheduel> list) {
		super(context.getActivity(), list);
		mFragment = context;
	}
/**
 * holder
 * 用来存放子布局的View
 */
	public class Holder {
		//放全部布局的LinearLayout
		LinearLayout ll;
		//"今天11：20"，场次名称，比如影片放映场次，2D国语,场次中文名称
		TextView feature_time;
		
		//版本
		TextView hall_name;
		//中心
		TextView hall_no;
		//散场时间
		TextView total_time;
		
		//活动标签
		TextView mHuoDong;
		
		//"特价票"
		TextView btn;
		/**
		 * The whole seat area; its click listener opens ticket purchase.
		 */
		LinearLayout seat_layout;
		//"25.50"
		TextView price;
		
		//"￥27.99"
		TextView stand_price;
		
		//线
		ImageView imageView1;
		/**单位*/
		TextView unit;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.cinema_detail_list_item, null);
			holder.ll=(LinearLayout) convertView.findViewById(R.id.ll);
			holder.feature_time = (TextView) convertView.findViewById(R.id.cinema_detal_list_data);
			holder.hall_name = (TextView) convertView.findViewById(R.id.cinema_detail_list_versions);
			holder.total_time = (TextView) convertView.findViewById(R.id.cinema_detail_list_exit);
			holder.hall_no = (TextView) convertView.findViewById(R.id.cinema_detail_list_center);
			holder.price = (TextView)convertView.findViewById(R.id.cinema_detail_list_price);
			holder.stand_price=(TextView)convertView.findViewById(R.id.cinema_detail_list_source_price);
			holder.btn=(TextView)convertView.findViewById(R.id.cinema_detail_buy);
			holder.seat_layout=(LinearLayout)convertView.findViewById(R.id.seat_layout);
			holder.imageView1=(ImageView)convertView.findViewById(R.id.imageView1);
			holder.mHuoDong=(TextView)convertView.findViewById(R.id.huodong);
			holder.unit=(TextView)convertView.findViewById(R.id.unit);
			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}
		final SubScheduel subScheduel = mList.get(position);
		
		//有活动标签时显示活动，隐藏原价
		if(Utils.isNotNull(subScheduel.getSche().getLabel_txt())){
			holder.mHuoDong.setVisibility(View.VISIBLE);
			holder.mHuoDong.setText(subScheduel.getSche().getLabel_txt());
			holder.stand_price.setVisibility(View.GONE);
		}else{
			// Without a label, the standard price is hidden when CommonUtil.MethodDoub returns
			// true for the sale price and the standard price, and shown otherwise.
			if(CommonUtil.MethodDoub(Double.parseDouble(subScheduel.getSche().getPrice()), Double.parseDouble(subScheduel.getSche().getStandPric()))){
				holder.stand_price.setVisibility(View.GONE);
			}else{
				holder.stand_price.setVisibility(View.VISIBLE);
			}
			holder.mHuoDong.setVisibility(View.GONE);
			Paint paint=holder.stand_price.getPaint();
			paint.setAntiAlias(true);
			// Adds the strike-through flag with OR so the other paint flags stay; it only shows
			// while stand_price is visible, which happens only in this branch.
			paint.setFlags(paint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			//"￥27.99"
			holder.stand_price.setText("￥"+Double.parseDouble(subScheduel.getSche().getStandPric())+"元");
		}
		// Status is compared as the string "1"; the click listener below repeats the check because
		// it sits on seat_layout, not on the button.
		if(subScheduel.getSche().getStatus().equals("1")){
			holder.btn.setEnabled(true);
		}else{
			holder.btn.setEnabled(false);
		}
		// The suffix replaces "元" only when CommonUtil.MethodEDoub returns true for the minimum
		// price against 0.00 and a suffix is present; every other case shows "元".
		if(CommonUtil.MethodEDoub(Double.valueOf(subScheduel.getSche().getPriceMin()), 0.00)){
			if(Utils.isNotNull(subScheduel.getSche().getPriceMinSuffix()))
				holder.unit.setText(subScheduel.getSche().getPriceMinSuffix());
			else
				holder.unit.setText("元");
		}else{
			holder.unit.setText("元");
		}
		//"特价票"
		holder.btn.setText(subScheduel.getSche().getBtn());
		
		//"今天11：20"，场次名称，比如影片放映场次，2D国语
	    holder.feature_time.setText(subScheduel.getSche().getFeatureTime());
	    
	    // The end time gets the 散场 suffix, and the version shows the language and copy type joined
	    // by "/".
	    holder.total_time.setText(subScheduel.getSche().getTotalTime()+"散场");
	    holder.hall_name.setText(subScheduel.getSche().getCopyLanguage()+"/"+subScheduel.getSche().getCopyType());
	    //中心
	    holder.hall_no.setText(subScheduel.getSche().getHallName());
	    
		//"25.50"
	    holder.price.setText(Double.parseDouble(subScheduel.getSche().getPrice())+"");
	    
	    
	    
		// A new listener is set on each bind, so it captures this position's SubScheduel instead
		// of the one a recycled row last showed.
		holder.seat_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(subScheduel.getSche().getStatus().equals("1"))
					mFragment.startFragment(BuyTicketsFragment.newInstance(subScheduel.getSche().getPlan_id(),mMovie));    
			}
		});
		return convertView;
	}

}
