/*
 * Builds two modal dialogs from inflated layouts. One shows a remote image loaded by Glide, and
 * the other shows an update title and message with an optional cancel button. Neither dialog can
 * be closed with the back key or by touching outside, so the buttons wired here are the only way
 * to close them. Each action button dismisses the dialog first and then calls the caller's
 * listener, if one was given, with the clicked view.
 */
package com.ralrilia.filmfly.base.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.widget.RoundAngleImageView;

/**
 * 弹出框
 */
public class AlertUtils {

    /** 公用弹出框 */
    @SuppressLint("NewApi")
	public static void showGetQueryDialog(final Context context, String im,
                                          final View.OnClickListener listener) {
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.dialog_query, null);
        final Dialog dialog = new Dialog(context, R.style.Translucent_NoTitle);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        TextView btnCancel = (TextView) layout.findViewById(R.id.dialog_query_tv);
        RoundAngleImageView roundIv = (RoundAngleImageView) layout
                .findViewById(R.id.test_iv);
        // Glide loads the image asynchronously after show() and caches the source data on disk, so
        // the dialog is already visible while the image loads.
        Glide.with(context).load(im).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(roundIv);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Tapping the image, unlike the text button, also forwards the click to listener after
        // closing the dialog.
        roundIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    /** 上传更新弹出框 */
    @SuppressLint("NewApi")
    public static void showGetUplaodDialog(Context context, String stype,
                                           String title, String mes, final View.OnClickListener listener) {
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.dialog_upload, null);
        final Dialog dialog = new Dialog(context, R.style.Translucent_NoTitle);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        TextView btnCancel = (TextView) layout.findViewById(R.id.dialog_query_tv);
        TextView btnQuery = (TextView) layout.findViewById(R.id.dialog_now_tv);
        TextView tvutl = (TextView) layout.findViewById(R.id.content_update_tv);
        TextView titleupl = (TextView) layout.findViewById(R.id.title_update_tv);

        tvutl.setText(mes);
        titleupl.setText(title);
        View view = layout.findViewById(R.id.bottom_line);
        // Only the exact string "1" shows the cancel button and its divider. Any other value hides
        // both, leaving the confirm button as the only way out. stype is dereferenced directly, so
        // callers pass a non-null value.
        if (stype.equals("1")) {
            view.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);

        } else {
            view.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnQuery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissing before calling listener means whatever the listener opens appears
                // after the dialog is gone.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });

    }

}
