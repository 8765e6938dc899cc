/*
 * Binds coupon rows and, when type is 7, decides for each row whether the coupon is shown orange
 * on bg_rb with setOnClick(false) or grey on bg_rb1 with setOnClick(true), based on the current
 * movieId, price and SinglePrice. getView applies its rules in a fixed order, and each later rule
 * overwrites the styling chosen before it: first the movie-match result from equalMovie, then the
 * isType override when add is 1, then the useType rules, then the item's check flag. Checkbox
 * state and the isType override come from two static maps that initBoolean fills, so every
 * instance shares them. Both maps must cover every position of mList before type-7 rows are drawn.
 */
package com.ralrilia.filmfly.film.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.film.entity.Quan;

import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.utils.Utils;

public class QuanPayAdapter extends LListAdapter<Quan>{
	/**
	 * Only the value 7 turns on the checkbox and the styling rules in getView; any other value
	 * hides both the checkbox and the icon.
	 */
	private int type;
	/**
	 * Static and keyed by row position, and read into the checkbox on every type-7 bind; it holds
	 * no entries until initBoolean runs.
	 */
	public static HashMap<Integer,Boolean> isSelected;
	/**
	 * Also keyed by position, and read only when add is 1: true gives orange styling and false
	 * gives grey.
	 */
	public static HashMap<Integer,Boolean> isType;
	/**
	 * When this is 1, the isType map overrides the background and colors chosen from the movie
	 * match.
	 */
	private int add;
	private int choice;
	/**
	 * Kept as text and parsed with Double.valueOf only when Utils.isNotNull reports it present, to
	 * compare it with a coupon's value.
	 */
	private String price;
	/**
	 * Compared against the coupon value parsed as an integer in the useType 1/0 rule: a value of
	 * "30" with SinglePrice 35.0 gives 30 < 35, so that row turns grey.
	 */
	private double SinglePrice;
	
	
	public int getAdd() {
		return add;
	}



	public void setAdd(int add) {
		this.add = add;
	}



	public int getChoice() {
		return choice;
	}



	public void setChoice(int choice) {
		this.choice = choice;
	}



	public String getPrice() {
		return price;
	}



	public void setPrice(String price) {
		this.price = price;
	}



	public String getMovieId() {
		return movieId;
	}



	public void setMovieId(String movieId) {
		this.movieId = movieId;
	}



	/**
	 * Matched against each coupon's movie-only list by equalMovie and containsMovie; it is read at
	 * bind time, so rows drawn after a change use the new value.
	 */
	private String movieId;
	
	public QuanPayAdapter(BaseFragment context,List<Quan> list,int type,double SinglePrice) {
		super(context.getActivity(),list);
		this.type=type;
		this.SinglePrice=SinglePrice;
	}
	/**
	 * Resets both static maps to one entry per current position, with isSelected false and isType
	 * true; 3 coupons give keys 0, 1 and 2. For type 7, getView unboxes isSelected.get(position),
	 * so this must run on the final list before those rows are drawn.
	 */
	public void initBoolean() { 
		isSelected=new HashMap<Integer, Boolean>(); 
		isType =new HashMap<Integer,Boolean>();
		for (int i = 0; i < mList.size(); i++) { 
			isSelected.put(i, false); 
			isType.put(i, true);
		} 
	}
	 
	 
	/**
	 * Returns true only when some entry equals movieId; a null or empty list gives false. Unlike
	 * equalMovie, it does not check whether movieId is set.
	 */
	private boolean containsMovie(List<String> list){
		boolean isContain=false;
		if(list!=null&&list.size()>0){
			for(int i=0;i<list.size();i++){
				if(list.get(i).equals(movieId)){
					isContain=true;
					break;
				}
			}
		}
		return isContain; 
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are looked up once per inflated row and cached in a Holder through the tag, so
		// recycled rows skip findViewById.
		Holder holder;
		if (convertView == null) {
			holder= new Holder();
			convertView=View.inflate(mContext, R.layout.quan_pay_item, null);
			holder.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
			holder.tv_time=(TextView)convertView.findViewById(R.id.tv_time);
			holder.tv_passwd=(TextView)convertView.findViewById(R.id.tv_password);
			holder.tv_money=(TextView)convertView.findViewById(R.id.tv_money);
			holder.tv_info=(TextView)convertView.findViewById(R.id.tv_info);
			holder.cb_hb=(CheckBox)convertView.findViewById(R.id.cb_hb);
			holder.rl_main=(RelativeLayout)convertView.findViewById(R.id.rl_main);
			holder.iv_icon=(ImageView)convertView.findViewById(R.id.iv_icon);
			holder.tv_yuan=(TextView)convertView.findViewById(R.id.yuan);
			holder.info=(TextView)convertView.findViewById(R.id.info);
			convertView.setTag(holder);
		}else{
			holder=(Holder)convertView.getTag();
		}
		Quan item = mList.get(position); 
		holder.tv_name.setText(item.getTitle());
		holder.tv_time.setText(item.getExpired_txt());
		holder.tv_info.setText(item.getPin().replace("密码", "券号"));
		holder.tv_money.setText(item.getVal());
		// Cleared explicitly, because a recycled row would otherwise keep the previous coupon's
		// info text.
		if(Utils.isNotNull(item.getInfo()))
			holder.info.setText(item.getInfo());
		else
			holder.info.setText("");
		
		if(type==7){
			List<String> oNly=item.getMovieOnly();
			// The result is 0 when the movie is in the coupon's list or no movie is set, 1 when
			// the list is non-empty but lacks it, and 2 when the list is null or empty.
			int isEqual=equalMovie(oNly);
			if(isEqual==0){
				// When the movie matches and a price is set, the row is hidden if
				// CommonUtil.MethodEDoub returns true for the price and the coupon value;
				// otherwise the row is shown in orange.
				if(Utils.isNotNull(price)&&CommonUtil.MethodEDoub(Double.valueOf(price), Double.valueOf(item.getVal()))){
					holder.rl_main.setVisibility(View.GONE); 
				}else{
					holder.rl_main.setVisibility(View.VISIBLE);	
					holder.rl_main.setBackgroundResource(R.drawable.bg_rb);
					holder.tv_name.setTextColor(0xffff9900);
					holder.tv_time.setTextColor(0xffff9900);
					holder.tv_money.setTextColor(0xffff9900);
					holder.tv_yuan.setTextColor(0xffff9900);
					item.setOnClick(false);
				}  
			}else if(isEqual==1){
				holder.rl_main.setVisibility(View.VISIBLE);	
				holder.rl_main.setBackgroundResource(R.drawable.bg_rb1);
				holder.tv_name.setTextColor(0xff999999);
				holder.tv_money.setTextColor(0xff999999);
				holder.tv_time.setTextColor(0xff999999);
				holder.tv_yuan.setTextColor(0xff999999);
			}else if(isEqual==2){
				// With no movie restriction, the item's own check flag decides between grey and
				// orange.
				if(item.isCheck()){
					holder.rl_main.setVisibility(View.VISIBLE);	
					holder.rl_main.setBackgroundResource(R.drawable.bg_rb1);
					holder.tv_name.setTextColor(0xff999999);
					holder.tv_money.setTextColor(0xff999999);
					holder.tv_time.setTextColor(0xff999999);
					holder.tv_yuan.setTextColor(0xff999999);
					item.setOnClick(true);
				}else{
					holder.rl_main.setVisibility(View.VISIBLE);	
					holder.rl_main.setBackgroundResource(R.drawable.bg_rb);
					holder.tv_name.setTextColor(0xffff9900);
					holder.tv_time.setTextColor(0xffff9900);
					holder.tv_money.setTextColor(0xffff9900);
					holder.tv_yuan.setTextColor(0xffff9900);
					item.setOnClick(false);
				}
				
			}
			holder.cb_hb.setVisibility(View.VISIBLE);
			holder.iv_icon.setVisibility(View.GONE);
			// Restores the checkbox from the shared map, since a recycled checkbox keeps the state
			// of the row it last showed.
			holder.cb_hb.setChecked(isSelected.get(position));
			// This runs after the movie-match styling, so with add set to 1 it decides the colors
			// until the useType rules below.
			if(add==1){
				if(isType.get(position)){
					holder.rl_main.setBackgroundResource(R.drawable.bg_rb);
					holder.tv_name.setTextColor(0xffff9900);
					holder.tv_time.setTextColor(0xffff9900);
					holder.tv_money.setTextColor(0xffff9900);
					holder.tv_yuan.setTextColor(0xffff9900);
					item.setOnClick(false);
				}else{
					holder.rl_main.setBackgroundResource(R.drawable.bg_rb1);
					holder.tv_name.setTextColor(0xff999999);
					holder.tv_money.setTextColor(0xff999999);
					holder.tv_time.setTextColor(0xff999999);
					holder.tv_yuan.setTextColor(0xff999999);
					item.setOnClick(true);
				}
			}
			// For useType "1" with useType1 "0", a coupon whose list holds the movie is grey when
			// its integer value is below SinglePrice and orange otherwise. A coupon without the
			// movie turns grey when isEqual is 0 or 1 or its value is below SinglePrice; otherwise
			// it keeps the earlier styling.
			if(item.getUseType().equals("1")&&item.getUseType1().equals("0")){
				if(containsMovie(oNly)){
					if(Integer.valueOf(item.getVal())<SinglePrice){
						holder.rl_main.setVisibility(View.VISIBLE);	
						holder.rl_main.setBackgroundResource(R.drawable.bg_rb1);
						holder.tv_name.setTextColor(0xff999999);
						holder.tv_money.setTextColor(0xff999999);
						holder.tv_time.setTextColor(0xff999999);
						holder.tv_yuan.setTextColor(0xff999999);
						item.setOnClick(true);
					}else{
						holder.rl_main.setVisibility(View.VISIBLE);	
						holder.rl_main.setBackgroundResource(R.drawable.bg_rb);
						holder.tv_name.setTextColor(0xffff9900);
						holder.tv_time.setTextColor(0xffff9900);
						holder.tv_money.setTextColor(0xffff9900);
						holder.tv_yuan.setTextColor(0xffff9900);
						item.setOnClick(false);
					}
				}else{
					if(isEqual==0||isEqual==1||Integer.valueOf(item.getVal())<SinglePrice){
						holder.rl_main.setVisibility(View.VISIBLE);	
						holder.rl_main.setBackgroundResource(R.drawable.bg_rb1);
						holder.tv_name.setTextColor(0xff999999);
						holder.tv_money.setTextColor(0xff999999);
						holder.tv_time.setTextColor(0xff999999);
						holder.tv_yuan.setTextColor(0xff999999);
						item.setOnClick(true);
					}
				}
				// A checked item is forced grey last, overriding every earlier rule for this
				// useType.
				if(item.isCheck()){
					holder.rl_main.setVisibility(View.VISIBLE);	
					holder.rl_main.setBackgroundResource(R.drawable.bg_rb1);
					holder.tv_name.setTextColor(0xff999999);
					holder.tv_money.setTextColor(0xff999999);
					holder.tv_time.setTextColor(0xff999999);
					holder.tv_yuan.setTextColor(0xff999999);
					item.setOnClick(true);
				}
			}else if(item.getUseType().equals("1")&&item.getUseType1().equals("1")){
				if(isEqual==0){
					if(containsMovie(oNly)){
						holder.rl_main.setVisibility(View.VISIBLE);	
						holder.rl_main.setBackgroundResource(R.drawable.bg_rb);
						holder.tv_name.setTextColor(0xffff9900);
						holder.tv_time.setTextColor(0xffff9900);
						holder.tv_money.setTextColor(0xffff9900);
						holder.tv_yuan.setTextColor(0xffff9900);
						item.setOnClick(false);
					}
				}
				if(item.isCheck()){
					holder.rl_main.setVisibility(View.VISIBLE);	
					holder.rl_main.setBackgroundResource(R.drawable.bg_rb1);
					holder.tv_name.setTextColor(0xff999999);
					holder.tv_money.setTextColor(0xff999999);
					holder.tv_time.setTextColor(0xff999999);
					holder.tv_yuan.setTextColor(0xff999999);
					item.setOnClick(true);
				}
			}
		}else{
			// Other types show neither checkbox nor icon; the icon image is set, but it stays
			// hidden.
			holder.cb_hb.setVisibility(View.GONE);
			holder.iv_icon.setVisibility(View.GONE);
			holder.iv_icon.setImageResource(R.drawable.icon_list_quan);
		}
		
		return convertView;
	}
	
	/**
	 * Starts at 0. When movieId is set and the list is non-empty, it flips to 1 on each
	 * non-matching id and back to 0 with a break on a match, so any match wins. For movieId "12",
	 * the list ["9","12"] gives 0, ["9"] gives 1 and an empty list gives 2; with no movieId the
	 * result stays 0.
	 */
	public int equalMovie(List<String> oNly){
		//匹配电影在不在优惠券中
		String movieId=getMovieId();
		boolean isEqual=Utils.isNotNull(movieId);
		int EMovie=0; 
		if(isEqual){
			if(oNly!=null&&oNly.size()>0){
				for(String id:oNly){
					if(movieId.equals(id)){
						EMovie=0;
						break;
					}else{
						EMovie=1;
					}
				}
			}else{
				EMovie=2;
			}
		}
		return EMovie;
	}
	
   /**
    * Caches a row's views after the first inflate; it is stored as the row's tag and read back
    * when the row is reused.
    */
   public class Holder{
	   TextView tv_name,tv_time,tv_passwd,tv_money,tv_info,tv_yuan,info;
	   CheckBox cb_hb;
	   RelativeLayout rl_main;
	   ImageView iv_icon;
	}
	 
}
