/*
 * Fills each recycled row from one Hot item. It shows the image through FinalBitmap, or a fallback
 * drawable when there is no URL, along with the category and title. The start time is shown only
 * for type "1", and the intro name/value pairs are joined into one multi-line text. Tapping the
 * row's activities_detail frame opens ActivitiesDetailFragment for that item through the owning
 * fragment.
 */
package com.ralrilia.filmfly.activities.adpater;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.activities.activity.ActivitiesDetailFragment;
import com.ralrilia.filmfly.activities.entity.Hot;
import com.ralrilia.filmfly.activities.entity.Intro;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class ActivitiesAdapter extends LListAdapter<Hot> {

    private BaseFragment mFragment;
    private FinalBitmap fb;
    private BitmapDisplayConfig config;
    private View.OnClickListener mClick;

    public ActivitiesAdapter(BaseFragment fragment, List<Hot> list) {
        // The context comes from fragment.getActivity(), so the adapter must be built while the
        // fragment is attached.
        super(fragment.getActivity(), list);
        this.mFragment = fragment;
        initImage();
    }

    private void initImage() {
        fb = FinalBitmap.create(mContext);
        fb.configLoadingImage(R.drawable.loading_h);
        config = new BitmapDisplayConfig();
        //动画
        config.setAnimation(new Animation() {
        });
        config.setAnimationType(0);
        int width = mContext.getResources().getDisplayMetrics().widthPixels;
        // width / 2 is integer division, so for example 1080 or 1081 px both give 540, used as the
        // target height and width.
        int imgSize = (int) Math.floor(width / 2);
        config.setBitmapHeight(imgSize);
        config.setBitmapWidth(imgSize);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Holder keeps the looked-up child views in the row's tag, so the lookups happen only when
        // a new row is inflated.
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.activities_item, null);
            holder.activities_img = (ImageView) convertView.findViewById(R.id.activities_img);
            holder.pic_sub = (TextView) convertView.findViewById(R.id.pic_sub);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.address = (TextView) convertView.findViewById(R.id.address);
            holder.mLayout = (FrameLayout) convertView.findViewById(R.id.activities_detail);
            convertView.setTag(holder);


        } else {
            holder = (Holder) convertView.getTag();
        }
        final Hot hot = mList.get(position);
        if (Utils.isNotNull(hot.getAndroid())) {
            fb.display(holder.activities_img, hot.getAndroid());
        }else {
            // Items without an image URL show the loading_z drawable.
            holder.activities_img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.loading_z));
        }
        holder.pic_sub.setText(hot.getCat_title());
        holder.name.setText(hot.getTitle());
        if (hot.getType().equals("1")) {
            holder.time.setVisibility(View.VISIBLE);
        } else {
            holder.time.setVisibility(View.GONE);
        }
        // The time text is set even when hidden, so a recycled row never keeps another item's
        // time.
        holder.time.setText("报名时间:" + hot.getStart_time());

        StringBuffer sb = new StringBuffer();
        List<Intro> introList = hot.getIntro();
        // Each Intro adds one line, "name:value"; a missing name or value is replaced by two
        // spaces, so for example name "Place" with an empty value gives "Place:  ".
        for (Intro intro : introList) {
            String value = intro.getName();
            if (Utils.isNotNull(value)) {
                sb.append(intro.getName() + ":");
            } else {
                sb.append("  ");
            }
            if (Utils.isNotNull(intro.getValue())) {
                sb.append(intro.getValue());
            } else {
                sb.append("  ");
            }
            sb.append("\n");

        }
        // Removes the trailing newline: "Place:Hall\n  X\n" becomes "Place:Hall\n  X". An empty
        // intro list leaves the text empty.
        if (sb.length() > 1){
            sb.deleteCharAt(sb.length()-1);
        }
        holder.address.setText(sb.toString());

        // The listener is set again on every bind and captures this call's final hot, so a
        // recycled row opens its current item.
        holder.mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFragment.startFragment(ActivitiesDetailFragment.newInstance(hot));
            }
        });

        return convertView;
    }

    public class Holder {
        ImageView activities_img;
        TextView pic_sub;
        TextView name;
        TextView time;
        TextView address;
        FrameLayout mLayout;
    }
}
