/*
 * Renders movies in main_film_item rows with cover, title, rating, short intro, show info and a
 * version badge. Rows use the holder pattern, with child views cached in the view's tag. The
 * badge's text, colour and visibility come from the movie's versions string: blue for the 2D/3D
 * combinations and 3D/IMAX, green for plain 3D, hidden otherwise. Tapping a row starts
 * HotMovieDetailFragment for that movie's id through the fragment passed to the constructor.
 * Covers load through FinalBitmap, with a display config limited to half the screen width.
 */
package com.ralrilia.filmfly.film.adapter;

import android.util.DisplayMetrics;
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
import com.ralrilia.filmfly.film.activity.HotMovieDetailFragment;
import com.ralrilia.filmfly.film.entity.Movie;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class HotCinemaAdapter extends LListAdapter<Movie> {
    private FinalBitmap fb;
    private BitmapDisplayConfig config;
    private BaseFragment mFragment;

    public HotCinemaAdapter(BaseFragment frag, List<Movie> list) {
        super(frag.getActivity(), list);

        // The fragment is kept so row clicks can start the detail fragment from it.
        mFragment = frag;

        fb = FinalBitmap.create(mContext);
        config = new BitmapDisplayConfig();
        config.setAnimation(new Animation() {
        });
        config.setAnimationType(0);

        // 设置图片的显示最大尺寸（为屏幕宽度的一半）
        DisplayMetrics dm = frag.getActivity().getResources().getDisplayMetrics();
        // Integer division truncates before floor, so a 1081 px wide screen gives 540 for both
        // limits.
        int screenW = (int) Math.floor(dm.widthPixels / 2);
        config.setBitmapHeight(screenW);
        config.setBitmapWidth(screenW);
    }

    @Override
    public View getView(int position, View conView, ViewGroup arg2) {
        Holder hold;
        if (conView == null) {
            hold = new Holder();
            conView = View.inflate(mContext, R.layout.main_film_item, null);
            hold.imageView = (ImageView) conView.findViewById(R.id.conver);
            hold.versions = (TextView) conView.findViewById(R.id.imax);
            hold.cinema_name = (TextView) conView.findViewById(R.id.cinema_name);
            hold.short_intro = (TextView) conView.findViewById(R.id.short_intro);
            hold.show_info = (TextView) conView.findViewById(R.id.show_info);
            hold.rate = (TextView) conView.findViewById(R.id.rates);
            hold.sale = (ImageView) conView.findViewById(R.id.sale);
            hold.ll = (LinearLayout) conView.findViewById(R.id.ll);

            conView.setTag(hold);
        } else {
            hold = (Holder) conView.getTag();
        }

        final Movie data = mList.get(position);

        // Cleared first so a recycled row does not show the previous movie's cover while loading
        // or when this movie has none.
        hold.imageView.setImageBitmap(null);
        if (Utils.isNotNull(data.getCover())) {
            // Only the part before the first "|" is used as the cover URL, so "a.jpg|b.jpg" loads
            // a.jpg.
            fb.display(hold.imageView, data.getCover().split("\\|")[0]);
        }
        hold.cinema_name.setText(data.getTitle());
        hold.rate.setText(data.getRates());
        hold.short_intro.setText(data.getShort_intro());
        hold.show_info.setText(data.getShow_info());
        // Matches are exact and case-sensitive, so "2d 3d" matches no branch and hides the badge;
        // a null versions value throws on equals.
        String versions = data.getVersions();
        // 2D 3D 3D/IMAX
        if (versions.equals("2D 3D".toUpperCase()) || versions.equals("2D/3D".toUpperCase())) {
            // Each shown branch sets VISIBLE explicitly, because a recycled row may have been
            // hidden by the last branch for a previous movie.
            hold.versions.setVisibility(View.VISIBLE);
            hold.versions.setText(versions);
            hold.versions.setBackgroundResource(R.drawable.button_blue_normal);
        } else if (versions.equals("3D/IMAX".toUpperCase())) {
            hold.versions.setVisibility(View.VISIBLE);
            hold.versions.setText(versions);
            hold.versions.setBackgroundResource(R.drawable.button_blue_normal);
        } else if (versions.equals("3D".toUpperCase())) {
            hold.versions.setVisibility(View.VISIBLE);
            hold.versions.setText(versions);
            hold.versions.setBackgroundResource(R.drawable.button_green_normal);
        } else {
            // Any other value, for example "2D" or "IMAX", removes the badge from the layout, so
            // it takes no space.
            hold.versions.setVisibility(View.GONE);
        }

        // 进入影片详情页面
        hold.ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // data is final, so the click always opens the movie this row was last bound to.
                mFragment.startFragment(HotMovieDetailFragment.newInstance(data.getMovie_id()));
            }
        });

        hold.sale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

            }
        });

        return conView;
    }

    /**
     * Caches the row's child views so rebinding a recycled row needs no further findViewById
     * calls.
     */
    public class Holder {
        ImageView imageView;
        TextView cinema_name;
        TextView short_intro;// 简介
        TextView show_info;
        TextView rate;
        TextView versions;
        ImageView sale;
        LinearLayout ll;
    }
}
