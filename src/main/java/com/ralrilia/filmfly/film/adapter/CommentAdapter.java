/*
 * Binds each ReView in the list to a comment row showing avatar, nickname, text, publish time, a
 * star rating and vote and reply counts. A row's children are looked up once when it is inflated
 * and kept in a Holder stored as the view's tag, so a recycled row is only rebound to new data.
 * The click listener passed in is attached to every row's vote area, and that area carries the
 * row's ReView as its tag so one shared listener can tell which comment was tapped. Avatars load
 * through a FinalBitmap created in the constructor, with loading_z shown as the placeholder while
 * a download is in progress.
 */
package com.ralrilia.filmfly.film.adapter;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.widget.RoundAngleImageView;
import com.ralrilia.filmfly.film.entity.ReView;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

/**
 * 评论的adapter
 */
public class CommentAdapter extends LListAdapter<ReView> {
    private FinalBitmap fb;
    private BitmapDisplayConfig config;
    private View.OnClickListener mListener;

    public CommentAdapter(BaseFragment frag, List<ReView> list, View.OnClickListener listener) {
        super(frag.getActivity(), list);
        this.mListener = listener;

        // Each adapter creates its own FinalBitmap; the loading image is what the avatar view
        // shows until the real bitmap arrives.
        fb = FinalBitmap.create(mContext);
        fb.configLoadingImage(R.drawable.loading_z);

        config = new BitmapDisplayConfig();
        config.setAnimation(new Animation() {
        });
        config.setAnimationType(0);

        // 设置图片的显示最大尺寸（为屏幕宽度的一半）
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // The integer division runs before Math.floor, so an odd width rounds down: 1081 px gives
        // 540 for both the width and height limits.
        int screenW = (int) Math.floor(dm.widthPixels / 2);
        config.setBitmapHeight(screenW);
        config.setBitmapWidth(screenW);
    }

    @Override
    public View getView(int position, View conView, ViewGroup arg2) {
        Holder hold;
        // Inflation and findViewById run only for a new row; a recycled row gets its children back
        // from the tag set below.
        if (conView == null) {
            hold = new Holder();
            conView = View.inflate(mContext, R.layout.comment_items, null);
            hold.circle = (RoundAngleImageView) conView.findViewById(R.id.comments_picture);
            hold.comment_name = (TextView) conView.findViewById(R.id.comment_name);
            hold.ratbar = (RatingBar) conView.findViewById(R.id.comment_bar);
            hold.comments = (TextView) conView.findViewById(R.id.coment_coments);
            hold.dianzan = (TextView) conView.findViewById(R.id.dianzan);
            hold.liuyan = (TextView) conView.findViewById(R.id.liuyan);
            hold.data = (TextView) conView.findViewById(R.id.comment_data);
            hold.ll_good = (LinearLayout) conView.findViewById(R.id.ll_good);
            hold.ll_commments = (LinearLayout) conView.findViewById(R.id.ll_commments);
            hold.iv_good = (ImageView) conView.findViewById(R.id.iv_good);

            conView.setTag(hold);
        } else {
            hold = (Holder) conView.getTag();
        }

        final ReView data = mList.get(position);
        // Clearing the bitmap first stops a recycled row from still showing the previous comment's
        // avatar when this comment has none, or while the new one loads.
        hold.circle.setImageBitmap(null);
        if (Utils.isNotNull(data.getMember_avatar())) {
            fb.display(hold.circle, data.getMember_avatar());
        }
        hold.comment_name.setText(data.getMember_nick());
        hold.comments.setText(data.getContent());
        hold.data.setText(data.getPub_time());
        // The rating string is parsed and halved, so "8" shows 4.0 stars; a non-numeric value
        // makes parseFloat throw NumberFormatException and a null one throws NullPointerException.
        float rate = Float.parseFloat(data.getRates());
        hold.ratbar.setRating(rate / 2);

        // Only the exact string "1" selects the blue thumb; any other value shows the plain icon,
        // and a null value throws on equals.
        if (data.getHas_voted().equals("1")) {// 已经点赞
            hold.iv_good.setImageResource(R.drawable.movie_good_blue);
        } else {
            hold.iv_good.setImageResource(R.drawable.movie_good);
        }
        // The tag and listener are set on every bind because the row may be recycled, so the tag
        // always points at the ReView now shown.
        hold.ll_good.setTag(data);
        hold.ll_good.setOnClickListener(mListener);

        // Counts are parsed as integers: "3" shows 3, while "0" or a negative value shows the
        // label instead; non-numeric text makes Integer.valueOf throw NumberFormatException.
        hold.dianzan.setText(Integer.valueOf(data.getVotes()) > 0 ? data.getVotes() : "顶");
        hold.liuyan.setText(Integer.valueOf(data.getComments()) > 0 ? data.getComments() : "评论");
        return conView;
    }

    /**
     * Caches the row's child views so rebinding needs no further view lookups.
     */
    public class Holder {
        RoundAngleImageView circle;
        TextView comment_name;// 用户昵称
        RatingBar ratbar;
        TextView comments;// 评论的具体内容
        TextView data;// 时间
        TextView dianzan;
        TextView liuyan;
        LinearLayout ll_good;
        LinearLayout ll_commments;
        ImageView iv_good;
    }

}
