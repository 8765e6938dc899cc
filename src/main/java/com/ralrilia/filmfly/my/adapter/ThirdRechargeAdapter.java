/*
 * Binds ThirdPay options to the same row layout as ThirdPayAdapter, filling in only an icon, a
 * title and a checkbox tick. The constructor sizes icon loading to half the screen width.
 * initBoolean fills a static selection map with only row 0 ticked, and getView reads that map for
 * each row, so initBoolean has to run before the list is first drawn.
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
import com.ralrilia.filmfly.film.entity.ThirdPay;

import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class ThirdRechargeAdapter extends LListAdapter<ThirdPay> {

    private FinalBitmap fb;
    private BitmapDisplayConfig config;
    /**
     * Static, so one map from row position to checked state is shared by all instances of this
     * class; it is separate from the map in ThirdPayAdapter.
     */
    public static HashMap<Integer,Boolean> isSelected;


    public ThirdRechargeAdapter(BaseFragment fragment, List<ThirdPay> list) {
        super(fragment.getActivity(), list);
        fb = FinalBitmap.create(mContext);
        config = new BitmapDisplayConfig();
        config.setAnimation(new Animation() {});
        config.setAnimationType(0);

        // Square icon size of half the screen width, e.g. 720 px wide gives 360 by 360.
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels / 2;
        int width = (int) Math.floor(screenWidth);
        config.setBitmapHeight(width);
        config.setBitmapWidth(width);
    }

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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row reuses its tagged holder. Only the icon, title and checkbox are looked
        // up, so the layout's other views are left untouched.
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.order_option_item, null);
            holder.iv_ye_item = (ImageView) convertView.findViewById(R.id.iv_ye_item);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.cb_ye_item = (CheckBox) convertView.findViewById(R.id.cb_ye_item);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ThirdPay pay = mList.get(position);
        // The icon loads only when an address is present.
        if(Utils.isNotNull(pay.getIcon())) {
            fb.display(holder.iv_ye_item, pay.getIcon(), config);
        }
        holder.title.setText(pay.getTitle());
        // Stays unchecked while the map is empty; otherwise the value stored for this position
        // decides the tick.
        boolean s = false;
        if (isSelected.size() > 0) {
            s = isSelected.get(position);
        }
        holder.cb_ye_item.setChecked(s);
        return convertView;
    }

    public class Holder {
        ImageView iv_ye_item;
        TextView title;
        CheckBox cb_ye_item;
    }


}
