/*
 * Shows up to ten photo thumbnails in a grid, each labelled with the total number of photos. The
 * constructor copies every photo URL into urls, so tapping any thumbnail opens ViewPageImage at
 * that position over the full URL list. Tapping the count label opens ImageTotalFragment with the
 * whole photos list. Both fragments also get the title and info strings given to the constructor.
 */
package com.ralrilia.filmfly.film.adapter;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.widget.RoundAngleImageView;
import com.ralrilia.filmfly.film.activity.ImageTotalFragment;
import com.ralrilia.filmfly.film.activity.ViewPageImage;
import com.ralrilia.filmfly.film.entity.Photos;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class GridAdapter extends LListAdapter<Photos> {
    private BaseFragment mFragment;
    private FinalBitmap fb;
    private BitmapDisplayConfig config;
    private ArrayList<String> urls;
    private String info;
    private String title;
    private ArrayList<Photos> photos;

    public GridAdapter(BaseFragment frag, ArrayList<Photos> photos, String title, String info) {
        super(frag.getActivity(), photos);
        this.title = title;
        this.photos = photos;
        this.info = info;

        // The URL list is built once from the list passed in; a null list leaves it empty, and
        // photos added afterwards are not included.
        urls = new ArrayList<String>();
        if (photos != null) {
            for (Photos p : photos) {
                urls.add(p.getUrl());
            }
        }
        this.mFragment = frag;
        fb = FinalBitmap.create(mContext);
        config = new BitmapDisplayConfig();
        config.setAnimation(new Animation() {
        });
        config.setAnimationType(0);

        // 设置图片的显示最大尺寸（为屏幕宽度的一半）
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int screenW = (int) Math.floor(dm.widthPixels / 2);
        config.setBitmapHeight(screenW);
        config.setBitmapWidth(screenW);
    }

    // 最多显示10张
    @Override
    public int getCount() {
        // The count is capped at ten: 25 photos give 10 cells, 7 give 7, and a null list gives 0.
        List<Photos> list = this.mList;
        int count = 10;
        if (list == null) {
            count = 0;
        } else if (this.mList.size() <= 10) {
            count = this.mList.size();
        }
        return count;
    }

    @Override
    public View getView(final int position, View conView, ViewGroup arg2) {
        Holder hold;
        if (conView == null) {
            hold = new Holder();
            conView = View.inflate(mContext, R.layout.gridview_item, null);
            hold.image = (RoundAngleImageView) conView.findViewById(R.id.round);
            hold.detail = (TextView) conView.findViewById(R.id.movie_detail_num);
            conView.setTag(hold);
        } else {
            hold = (Holder) conView.getTag();
        }

        Photos data = mList.get(position);
        hold.image.setImageBitmap(null);
        if (Utils.isNotNull(data.getUrl())) {
            // Only the text before the first "|" is loaded, so "a.jpg|b.jpg" loads a.jpg; the pipe
            // is escaped because split takes a regular expression.
            fb.display(hold.image, data.getUrl().split("\\|")[0]);
        }
        // position is final so this listener opens the viewer at the tapped cell's index in urls,
        // which lines up with mList.
        hold.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mFragment.startFragment(ViewPageImage.newInstance(title, position, urls, info));
            }
        });
        hold.detail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mFragment.startFragment(ImageTotalFragment.newInstance(title, photos, info));
            }
        });

        // The label uses the full list size, not the capped count, so 25 photos show "25张" even
        // though only 10 cells are drawn.
        hold.detail.setText(mList.size() + "张");
        return conView;
    }

    public class Holder {
        RoundAngleImageView image;
        TextView detail;
    }
}
