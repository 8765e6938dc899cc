/*
 * Shows a pop-up with one banner image and a close button. The constructor sets the layout, finds
 * both views and configures FinalBitmap with placeholders and a fixed square size. setimage must
 * then be called to bind the clicks and start loading the banner's Android image. Tapping the
 * image opens the banner through CommonUtil.HtmlTo and cancels the dialog, while tapping the close
 * view dismisses it.
 */
package com.ralrilia.filmfly.main;

import android.app.Dialog;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import cn.com.dordaren.base.activity.BaseFragment;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.widget.MyOnClickListener;
import com.ralrilia.filmfly.film.entity.PubBanner;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class BannerDialog extends Dialog{
	private AppConfig mConfig;
	private BitmapDisplayConfig config;
	private FinalBitmap finalBitmap;
	private BaseFragment context;
	private ImageView iv_banner;
	private ImageView iv_finish;
	private PubBanner bbanner;
	
	/**
	 * The fragment is kept because banner clicks pass it to CommonUtil.HtmlTo.
	 */
	public BannerDialog(BaseFragment ctx){
		super(ctx.getContext(), R.style.setting_dialog_style);
		this.setContentView(R.layout.remind_banner_dialog);
		context = ctx;
		init();
	}
	
	/**
	 * banner must be non-null because its getAndroid() value is read at once to load the image.
	 */
	public void setimage(PubBanner banner){
		bbanner = banner;
		iv_finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		iv_banner.setOnClickListener(new MyOnClickListener() {

			@Override
			public void onNoDoubleClick(View v) {
				CommonUtil.HtmlTo(context,bbanner);
				BannerDialog.this.cancel();
			}
		});
		finalBitmap.display(iv_banner, bbanner.getAndroid(), config);
	}
	
	/**
	 * 初始化值
	 */
	private void init(){
		iv_banner = (ImageView) findViewById(R.id.iv_banner);
		iv_finish = (ImageView) findViewById(R.id.iv_finish);
		mConfig = AppConfig.getAppConfig(getContext());
		initImage();
	}
	
	private void initImage() {
		finalBitmap = FinalBitmap.create(context.getContext());
		finalBitmap.configLoadfailImage(R.drawable.loading_s);
		finalBitmap.configLoadingImage(R.drawable.loading_s);
		
		config = new BitmapDisplayConfig();
		config.setAnimation(new Animation() {});
		config.setAnimationType(0);
		// 图片固定大小
		int size = (int) Math.floor(context.getContext().getResources().getDisplayMetrics().widthPixels / 2);
		config.setBitmapHeight(size);
		config.setBitmapWidth(size);
	}
	
	@Override
	public void show() {
		// Exceptions from showing are swallowed, so on failure the dialog just stays hidden.
		try {
			super.show();
		} catch (Exception e) {
		}
	}
	
	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception e) {
			System.out.println("dismiss错误");
		}
	}
}
