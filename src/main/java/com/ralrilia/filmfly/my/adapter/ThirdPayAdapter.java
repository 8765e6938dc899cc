/*
 * Binds a list of ThirdPay payment options to checkbox rows. The constructor sizes icon loading to
 * half the screen width, and initBoolean fills the shared selection map that getView reads to tick
 * each row. The values stored through the setCCb... setters and setGone decide whether the act
 * label shows for an option of type "5", and with what text. Options of type "35" or category 1
 * can take their icon from a subtype code through setIcon.
 */
package com.ralrilia.filmfly.my.adapter;

import android.util.DisplayMetrics;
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
import com.ralrilia.filmfly.film.entity.PhonePay;
import com.ralrilia.filmfly.film.entity.ThirdPay;

import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class ThirdPayAdapter extends LListAdapter<ThirdPay> {

    private FinalBitmap fb;
    private BitmapDisplayConfig config;
    private boolean flag;//是否显示多余票价
    private boolean action;//是否支持参与CCB优惠活动
    private int ccbNum;//当前参与的人数
    private boolean action169;//是否支持参与169优惠活动
    private int amount;//参与多少人
    private String price169;//单人价格
    private String price;//单人价格

    /**
     * Static, so one map from row position to checked state is shared by every instance of this
     * class; initBoolean replaces it and getView reads it.
     */
    public static HashMap<Integer,Boolean> isSelected;


    public ThirdPayAdapter(BaseFragment fragment, List<ThirdPay> list) {
        super(fragment.getActivity(), list);
        fb = FinalBitmap.create(mContext);
        config = new BitmapDisplayConfig();
        config.setAnimation(new Animation() {});
        config.setAnimationType(0);

        // Icons load as squares half the screen width on each side, e.g. a screen 1080 px wide
        // gives 540 by 540.
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels / 2;
        int width = (int) Math.floor(screenWidth);
        config.setBitmapHeight(width);
        config.setBitmapWidth(width);
    }

    /**
     * Ticks only row 0, e.g. three options give {0:true, 1:false, 2:false}. This must run after
     * the list is set and before the first getView, which reads the map.
     */
    public void initBoolean(){
        isSelected = new HashMap<Integer ,Boolean>();
        for (int i = 0; i < mList.size(); i++) {
            if (i == 0){
                isSelected.put(i,true);
            }else {
                isSelected.put(i,false);
            }
        }
    }

    /**
     * Stores whether the price label for a type "5" option shows while setCCbAction169 is on, then
     * redraws so the change appears at once.
     */
    public void setGone(boolean flag){
        this.flag = flag;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.order_option_item, null);
            holder.iv_ye_item = (ImageView) convertView.findViewById(R.id.iv_ye_item);
            holder.iv_ye_icon = (ImageView) convertView.findViewById(R.id.iv_ye_icon);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.cb_ye_item = (CheckBox) convertView.findViewById(R.id.cb_ye_item);
            holder.act = (TextView) convertView.findViewById(R.id.act);
            holder.act_info = (TextView) convertView.findViewById(R.id.act_info);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ThirdPay pay = mList.get(position);
        if(Utils.isNotNull(pay.getIcon())) {
            fb.display(holder.iv_ye_item, pay.getIcon(), config);
        }

        holder.title.setText(pay.getTitle());
        holder.iv_ye_icon.setVisibility(View.GONE);

        
        // The setCCbAction169 state is checked first and wins over setCCbAction. With it on, the
        // price from setCCbAction169Price shows only after setGone(true). Without it, the fixed
        // label needs both setCCbAction(true) and a setCCbNum count above zero.
        if (pay.getType().equals("5")){
            if (action169){
                if (flag){
                    holder.act.setVisibility(View.VISIBLE);
                    holder.act.setText("支付"+price169+"元");
                }else {
                    holder.act.setVisibility(View.GONE);
                }
            }else if (action && ccbNum > 0){//是否支持ccb优惠活动
                holder.act.setVisibility(View.VISIBLE);
                holder.act.setText("最高立减20元");
            }else {
                holder.act.setVisibility(View.GONE);
            }
        }else {
            // Rows are recycled, so a label left visible by an earlier type "5" row is hidden
            // here.
            if (holder.act.getVisibility() == View.VISIBLE){
                holder.act.setVisibility(View.GONE);
            }
            if(pay.getType().equals("35")){
                // A PhonePay picks its icon by its own SE type code; any other option gets a fixed
                // icon and title.
                if(pay instanceof PhonePay){
                    setIcon(holder,((PhonePay) pay).getSEType());
                }else {
                    holder.iv_ye_item.setImageResource(R.drawable.icon_cloud_flash_pay);
                    holder.title.setText("云闪付");
                }
            }
        }
        
        // This runs after the type checks, so its seType icon and getTitle text replace theirs;
        // e.g. a type "35" option that is not a PhonePay and has category 1 ends with its own
        // title, not the fixed one.
        if(pay.getCat().intValue() == 1){
        	String seType = pay.getSeType();
        	if(seType != null){
        		setIcon(holder, seType);
        	}
        	String title = pay.getTitle();
        	holder.title.setText(title);
        }
        if(Utils.isNotNull(pay.getInfo())){
        	holder.act_info.setVisibility(View.VISIBLE);
        	holder.act_info.setText(pay.getInfo());
        }else {
        	holder.act_info.setVisibility(View.GONE);
		}
        // Unchecked while the map is empty; otherwise the value stored for this position sets the
        // tick.
        boolean s = false;
        if (isSelected.size() > 0) {
            s = isSelected.get(position);
        }
        holder.cb_ye_item.setChecked(s);
        return convertView;
    }

	/**
	 * Sets one of four bundled icons, for codes "27", "25", "02" and "04"; every other code leaves
	 * the image view as it is.
	 */
	private void setIcon(Holder holder, String sEType) {
		switch (sEType) {
		case "30":

			break;
		case "27":
			holder.iv_ye_item.setImageResource(R.drawable.icon_meizu_pay);
			break;
		case "33":

			break;
		case "25":
			holder.iv_ye_item.setImageResource(R.drawable.icon_mi_pay);
			break;
		case "21":

			break;
		case "02":
			holder.iv_ye_item.setImageResource(R.drawable.icon_samsung_pay);
			break;
		case "32":

			break;
		case "04":
			holder.iv_ye_item.setImageResource(R.drawable.icon_huawei_pay);
			break;
		default:
			break;
		}
	}

	public class Holder {
        ImageView iv_ye_item;
        ImageView iv_ye_icon;
        TextView title;
        CheckBox cb_ye_item;
        TextView act;
        TextView act_info;
    }

    /**
     * These setters only store values; the rows change on screen after the next redraw, such as
     * one from setGone or notifyDataSetChanged.
     */
    public void setCCbAction(boolean b){
        this.action = b;
    }

    public void setCCbNum(int num){
        this.ccbNum = num;
    }

    public void setCCbAction169(boolean b){
        this.action169 = b;
    }

    /**
     * 参与的人数
     * @param a
     */
    public void setTickAmount(int a){
        this.amount = a;
    }

    /**
     * 参与活动的单人价格
     * @param price169
     */
    public void setCCbAction169Price(String price169){this.price169 = price169;}

    public void setCCbActionPrice(String price){this.price = price;}


}
