/*
 * Shows the detail page for one activity, filled entirely from the Hot entity passed in through
 * newInstance's arguments. initComponent looks up the view fields, and initData writes to them, so
 * initData must run after initComponent. The image loads asynchronously through FinalBitmap; the
 * text fields are set directly, and the intro entries are joined into one TextView.
 */
package com.ralrilia.filmfly.activities.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.activities.entity.Hot;
import com.ralrilia.filmfly.activities.entity.Intro;
import com.ralrilia.filmfly.base.activity.BaseQFragment;

import net.tsz.afinal.FinalBitmap;

/**
 * One activity as the list handed it over: picture, category, title, sign-up time and every intro
 * line (place, fee and so on). The entity carries no page address, so nothing is loaded.
 */
public class ActivitiesDetailFragment extends BaseQFragment {

    private ImageView mImage;
    private TextView mCatTitle;
    private TextView mTitle;
    private TextView mTime;
    private TextView mIntro;

    public static ActivitiesDetailFragment newInstance(Hot hot) {
        ActivitiesDetailFragment fragment = new ActivitiesDetailFragment();
        Bundle bundle = new Bundle();
        // A Bundle can carry Hot because Hot and its Intro entries are both Serializable.
        bundle.putSerializable("hot", hot);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.activities_detail_fragment;
    }

    @Override
    public String getNavTitle() {
        return "活动详情";
    }

    @Override
    public void initComponent() {
        // getView must already be non-null, so this runs only after the fragment's view is
        // created.
        mImage = (ImageView) getView().findViewById(R.id.activities_img);
        mCatTitle = (TextView) getView().findViewById(R.id.pic_sub);
        mTitle = (TextView) getView().findViewById(R.id.name);
        mTime = (TextView) getView().findViewById(R.id.time);
        mIntro = (TextView) getView().findViewById(R.id.address);
    }

    @Override
    public void initData() {
        showNavBar();
        // Only newInstance puts "hot" into the arguments, so a fragment built any other way gets
        // null here.
        Hot hot = (Hot) getArguments().getSerializable("hot");
        // A blank image address, or the text "null", skips loading and leaves the layout's default
        // image.
        if (Utils.isNotNull(hot.getAndroid())) {
            FinalBitmap.create(getContext()).display(mImage, hot.getAndroid());
        }
        mCatTitle.setText(hot.getCat_title());
        mTitle.setText(hot.getTitle());
        // As in the list, the sign-up time is shown only for type "1".
        if ("1".equals(hot.getType())) {
            mTime.setText("报名时间:" + hot.getStart_time());
            mTime.setVisibility(View.VISIBLE);
        } else {
            mTime.setVisibility(View.GONE);
        }
        // One "name:value" line per intro entry.
        StringBuilder sb = new StringBuilder();
        if (hot.getIntro() != null) {
            for (Intro intro : hot.getIntro()) {
                // A newline goes before every entry except the first, so there is no trailing
                // newline; entries (place, Hall A) and (fee, 50) give "place:Hall A\nfee:50", and
                // an entry with a blank name shows only its value.
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                if (Utils.isNotNull(intro.getName())) {
                    sb.append(intro.getName()).append(":");
                }
                if (Utils.isNotNull(intro.getValue())) {
                    sb.append(intro.getValue());
                }
            }
        }
        // A null or empty intro list leaves the text empty.
        mIntro.setText(sb.toString());
    }

    @Override
    public void setListener() {
    }
}
