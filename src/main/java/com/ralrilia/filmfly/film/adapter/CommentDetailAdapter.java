/*
 * Binds ReView replies to rows showing avatar, nickname, publish time and text, with no rating,
 * counts or click handling. Rows use the same holder pattern: children are found once at inflation
 * and kept in the view's tag. Avatars are loaded by FinalBitmap using a display config whose width
 * and height limits are half the screen width.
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
import com.ralrilia.filmfly.film.entity.ReView;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class CommentDetailAdapter extends LListAdapter<ReView> {

    private FinalBitmap fb;
    private BitmapDisplayConfig config;

    public CommentDetailAdapter(BaseFragment frag, List<ReView> list) {
        super(frag.getActivity(), list);

        fb = FinalBitmap.create(mContext);
        config = new BitmapDisplayConfig();
        config.setAnimation(new Animation() {
        });
        config.setAnimationType(0);

        // 设置图片的显示最大尺寸（为屏幕宽度的一半）
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Integer division truncates before floor, so a 1081 px wide screen yields 540 for both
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
            conView = View.inflate(mContext, R.layout.comment_detail_items, null);
            hold.image = (RoundAngleImageView) conView.findViewById(R.id.comments_picture);
            hold.name = (TextView) conView.findViewById(R.id.comment_name);
            hold.pubTime = (TextView) conView.findViewById(R.id.comment_date);
            hold.comment = (TextView) conView.findViewById(R.id.coment_coments);

            conView.setTag(hold);
        } else
            hold = (Holder) conView.getTag();

        ReView data = mList.get(position);

        // Reset so a reused row never keeps another reply's avatar when this one has none.
        hold.image.setImageBitmap(null);
        if (Utils.isNotNull(data.getMember_avatar())) {
            // Passing config applies the half-screen-width size limits set in the constructor to
            // each decoded avatar.
            fb.display(hold.image, data.getMember_avatar(), config);
        }
        hold.name.setText(data.getMember_nick());
        hold.pubTime.setText(data.getPub_time());
        hold.comment.setText(data.getContent());

        return conView;
    }

    /**
     * The fields are private, but the enclosing adapter can still read and write them because
     * Holder is nested inside it.
     */
    public class Holder {
        private RoundAngleImageView image;
        private TextView name;
        private TextView comment;
        private TextView pubTime;

    }
}
