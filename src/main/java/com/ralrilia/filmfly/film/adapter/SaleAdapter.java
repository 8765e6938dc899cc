/*
 * Shows purchasable items with a logo, name, line total and plus/minus buttons, and stores each
 * row's quantity in its Sale through setNum. The click handlers are rebound on every getView call
 * and capture that row's Sale, while the Holder tagged onto each button gives them the row's
 * views. getFood and getFoodPrice then read the stored quantities across the whole list, so they
 * reflect every count the buttons have written back.
 */
package com.ralrilia.filmfly.film.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.widget.RoundAngleImageView;
import com.ralrilia.filmfly.film.entity.Sale;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class SaleAdapter extends LListAdapter<Sale>{
	
	private FinalBitmap fb;
	
	private View.OnClickListener mListener;
	private BitmapDisplayConfig config;
	public SaleAdapter(Context context, List<Sale> list) {
		super(context,list);
		initImage();
		
	}
	/**
	 * Sets up one FinalBitmap loader with the same placeholder for loading and for failure, plus a
	 * display config for square bitmaps.
	 */
	private void initImage(){
		fb = FinalBitmap.create(mContext);
		fb.configLoadfailImage(R.drawable.loading_z);
		fb.configLoadingImage(R.drawable.loading_z);
		
		config =new BitmapDisplayConfig();
		config.setAnimation(new Animation() {
		});
		config.setAnimationType(0);
		// Integer division already drops the remainder, so a 1080-pixel-wide screen gives 540 and
		// bitmaps are requested at 540 by 540.
		int width = (int)Math.floor(mContext.getResources().getDisplayMetrics().widthPixels/2);
		config.setBitmapHeight(width);
		config.setBitmapWidth(width);
	}
	public class Holder{
		/**食品logo*/
		private RoundAngleImageView iv_icon;
		/**食品名字*/
		private TextView tv_name;
		/**食品价格*/
		private TextView tv_price_now;
		/**+*/
		private Button bt_jia;
		/**-*/
		private Button bt_jian;
		/**商品数量*/
		private EditText et_num;
	}
	   
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.sale_item, null);
			holder.iv_icon=(RoundAngleImageView)convertView.findViewById(R.id.iv_icon);
			holder.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
			holder.tv_price_now=(TextView)convertView.findViewById(R.id.tv_price_now);
			holder.bt_jia=(Button)convertView.findViewById(R.id.bt_jia);
			holder.bt_jian=(Button)convertView.findViewById(R.id.bt_jian);
			holder.et_num=(EditText)convertView.findViewById(R.id.et_num);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final Sale sale=mList.get(position);
		if(Utils.isNotNull(sale.getLogo()))
			fb.display(holder.iv_icon, sale.getLogo().split("\\|")[0]);
		else
			holder.iv_icon.setImageDrawable(null);
		holder.tv_name.setText(sale.getTitle());
		// Shows the quantity stored in this row's Sale, since recycled rows keep old text.
		holder.et_num.setText(sale.getNum()+"");
		// The line total is the sell price times the count; for example, "12.5" and 2 give "25.0".
		holder.tv_price_now.setText(Double.valueOf(sale.getPrice_sell())*sale.getNum()+"");
		// Both buttons carry the Holder, so the click handler updates the views of the row that
		// was clicked.
		holder.bt_jia.setTag(holder);
		holder.bt_jian.setTag(holder);
		holder.bt_jia.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Holder h=(Holder)v.getTag();
				EditText et=h.et_num;
				TextView tv_price=h.tv_price_now;
				String TV=h.et_num.getText().toString().trim();
				int editnum;
				if(Utils.isNotNull(TV)){
					// When the count is at or above sku it is set to sku and a toast is shown. With sku "3",
					// text "2" becomes 3, and text "3" stays 3. Empty text starts at 1.
					if(Integer.parseInt(TV)>=(Integer.parseInt(sale.getSku()))){
						editnum=Integer.valueOf(sale.getSku());
						Utils.showToast("{"+sale.getTitle()+"}"+"最多只能购买" + sale.getSku() + "份");
					}else{
						editnum=Integer.parseInt(TV)+1;
					}
					et.setText(editnum+"");
				}else{
					editnum=1;
					et.setText("1");
				}
				// Writing the count back to the Sale keeps it for rebinding and for getFood and
				// getFoodPrice.
				sale.setNum(editnum);
				Double price=(Double.valueOf(sale.getPrice_sell()))*editnum;
				tv_price.setText(price+"");
			}
		});
		holder.bt_jian.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Holder h=(Holder)v.getTag();
				EditText et=h.et_num;
				TextView tv_price=h.tv_price_now;
				int editnum;
				String TV=h.et_num.getText().toString().trim();
				if(Utils.isNotNull(TV)){
					editnum= Integer.parseInt(TV);
					// The count never goes below 0: text "1" becomes 0, "0" stays 0, and empty
					// text is set to 0.
					if(editnum<=0){
						editnum=0;
						et.setText(editnum+"");
					}else{
						editnum=editnum-1;
						et.setText(editnum+"");
					}
				}else{
					editnum=0;
					et.setText("0");
				}
				sale.setNum(editnum);
				Double price=(Double.valueOf(sale.getPrice_sell()))*editnum;
				tv_price.setText(price+"");
			}
		});
		return convertView;
	}
	
	/**
	 * Joins the id and count of each Sale with a non-zero count, with pairs separated by commas:
	 * ids 5 and 8 with counts 2 and 1 give "5|2,8|1". The trailing comma is removed, and an empty
	 * string is returned when every count is 0.
	 */
	public String getFood(){
		StringBuffer buffer = new StringBuffer();
		for (Sale sale:mList) {
			if(sale.getNum()!=0){
				buffer.append(sale.getId()).append("|").append(sale.getNum()).append(",");
			}
		}
		if (buffer.length() > 0) {
			buffer.deleteCharAt(buffer.length() - 1);
		}
		return buffer.toString();
	}
	
	/**
	 * Sums sell price times count over every Sale, so rows with count 0 add nothing and an empty
	 * list gives 0.
	 */
	public double getFoodPrice(){
		double total=0;
		for (Sale sale:mList) {
			total+=(Double.parseDouble(sale.getPrice_sell()))*(sale.getNum());
		}
		return total;
	}
	
}
