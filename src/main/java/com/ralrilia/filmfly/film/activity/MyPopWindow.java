/*
 * Shows a full-screen popup with a banner image taken from the first entry of a banner token's
 * list. Tapping the close icon dismisses it, and tapping the image passes the banner to
 * CommonUtil.HtmlTo along with the owning fragment. Callers must call setPubBannerToken before
 * showPopupWindow, and the banner picked there stays in a field that onClick reads later.
 */
package com.ralrilia.filmfly.film.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.widget.BitmapManager;
import com.ralrilia.filmfly.film.entity.PubBanner;
import com.ralrilia.filmfly.film.entity.PubBannerToken;

public class MyPopWindow extends PopupWindow implements OnClickListener {
	private Context mContext;
	private float density = 1;
	private ImageView riv_pop;
	private ImageView iv_close;
	private final BitmapManager bt = new BitmapManager();
	private PubBannerToken pubBannerToken;
	private PubBanner pubBanner;
	private FilmFragment filmFragment;

	public MyPopWindow(final Context context, final FilmFragment filmFragment) {
		mContext = context;
		this.filmFragment = filmFragment;
		// initPopupWindow reads mContext, so mContext must be assigned before this call.
		initPopupWindow();
		View contentView = View.inflate(context, R.layout.pop_window, null);
		setContentView(contentView);
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		// Sizing to the whole default display makes the popup cover the screen.
		setHeight(height);
		setWidth(width);
		riv_pop = (ImageView) contentView.findViewById(R.id.riv_pop);
		iv_close = (ImageView) contentView.findViewById(R.id.iv_close);
		riv_pop.setOnClickListener(this);
		iv_close.setOnClickListener(this);
	}

	private void initPopupWindow() {
		setFocusable(true);
		setOutsideTouchable(true);
		density = mContext.getResources().getDisplayMetrics().density;
	}

	public void showPopupWindow(View parent) {
		try {
			// A null token or an empty list throws here, and the catch below swallows it, so
			// nothing is shown.
			pubBanner = pubBannerToken.getList().get(0);
			if (pubBanner != null) {
				bt.loadBitmap(pubBanner.getAndroid(), riv_pop);
			}
			// Works as a toggle: calling it while the popup is showing dismisses the popup
			// instead.
			if (!this.isShowing()) {
				showAtLocation(parent, Gravity.CENTER, 0, 0);
			} else {
				this.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public PubBannerToken getPubBannerToken() {
		return pubBannerToken;
	}

	public void setPubBannerToken(PubBannerToken pubBannerToken) {
		this.pubBannerToken = pubBannerToken;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_close:
			if (this.isShowing()) {
				this.dismiss();
			}
			break;
		case R.id.riv_pop:
			// pubBanner stays null until showPopupWindow has run with a non-null first entry, so a
			// tap before then only dismisses.
			if (pubBanner != null) {
				CommonUtil.HtmlTo(filmFragment,pubBanner);
			}
			dismiss();
			break;
		}

	}
}
