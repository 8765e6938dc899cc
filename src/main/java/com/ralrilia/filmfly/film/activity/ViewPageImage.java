/*
 * Shows a list of image URLs in a swipeable pager with a "current/total" counter, and lets the
 * user save or share the current image. initData reads the title, start index, URLs and
 * description from the arguments and builds the pager. initBitmap prepares the FinalBitmap loader
 * and decode size. The page listener keeps mPosition in step with the pager, and both save and
 * share read that field. Saving runs on a new thread that decodes the image, writes a JPEG,
 * registers it with the media store and posts a result to messageHandler.
 */
package com.ralrilia.filmfly.film.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.Setting;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.dialog.AlertDialog;
import com.ralrilia.filmfly.base.dialog.ShareDialog;
import com.ralrilia.filmfly.base.widget.imageView.ImageViewViewPager;
import com.ralrilia.filmfly.base.widget.imageView.MatrixImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class ViewPageImage extends BaseQFragment {

	private FinalBitmap fb;
	private BitmapDisplayConfig config;
	private ImageViewViewPager mViewPager;
	private ImageView mFinish;
	private TextView mTotal;
	private LinearLayout mXia, mShare;
	private List<String> mUrls;
	private String mName, mSaveMessage, mInfo;
	private int mPosition;
	private Bitmap bt;
	private ShareDialog mDialog;

	public static BaseFragment newInstance(String name, int position, ArrayList<String> url, String info) {
		ViewPageImage fragment = new ViewPageImage();

		Bundle args = new Bundle();
		args.putString("name", name);
		args.putInt("position", position);
		args.putStringArrayList("url", url);
		args.putString("info", info);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public int getContentViewResource() {
		return R.layout.image_detail;
	}

	@Override
	public String getNavTitle() {
		return "";
	}

	@Override
	public void initComponent() {
		mViewPager = (ImageViewViewPager) getView().findViewById(R.id.albumview);
		mFinish = (ImageView) getView().findViewById(R.id.finish);
		mTotal = (TextView) getView().findViewById(R.id.total);
		mXia = (LinearLayout) getView().findViewById(R.id.xiazai);
		mShare = (LinearLayout) getView().findViewById(R.id.fenxiang);
	}

	@Override
	public void initData() {
		
		mName = getArguments().getString("name");
		mPosition = getArguments().getInt("position");
		mUrls = getArguments().getStringArrayList("url");
		mInfo = getArguments().getString("info");

		mViewPager.setAdapter(mViewPager.new ViewPagerAdapter(mUrls));
		mViewPager.setCurrentItem(mPosition);
		// The counter is one-based. mPosition + 1 is added as ints before the string joins, so
		// index 0 of 5 URLs shows "1/5".
		mTotal.setText(mPosition + 1 + "" + "/" + mUrls.size());
		initBitmap();

	}

	public void initBitmap() {
		fb = FinalBitmap.create(getContext());
		config = new BitmapDisplayConfig();
		config.setAnimation(new Animation() {});
		config.setAnimationType(0);
		// The division is integer division before floor, so a 1081 px wide screen gives 540. That
		// value becomes both the width and the height in config.
		int width = (int) Math.floor((getContext().getResources().getDisplayMetrics().widthPixels) / 2);
		config.setBitmapHeight(width);
		config.setBitmapWidth(width);
	}

	@Override
	public void setListener() {
		mViewPager.setOnPageChangeListener(pageChange);
		mViewPager.setOnSingleTapListener(new MatrixImageView.OnSingleTapListener() {

			@Override  
			public void onSingleTap() {
				
			}
		});

		mFinish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishFragment();
			}
		});

		mXia.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The worker loads and decodes the shown image, then saves it.
				new Thread(saveFileRunnable).start();
			}
		});

		mShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new ShareDialog(getContext(), mName, mInfo, mUrls.get(mPosition), "").show();
			}
		});
	}

	private ViewPager.OnPageChangeListener pageChange = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// The total comes from the adapter's count, so swiping to index 2 of 5 shows "3/5".
			// This is the only place mPosition changes after initData.
			if (null != mViewPager.getAdapter()) {
				String text = position + 1 + "" + "/" + mViewPager.getAdapter().getCount();
				mPosition = position;
				mTotal.setText(text);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	private Runnable saveFileRunnable = new Runnable() {

		@Override
		public void run() {
			// what 1 marks success and what 2 marks failure. Either message is sent once the
			// attempt ends.
			Message msg = new Message();
			// The bitmap is handed on through the shared field bt. A second click before the
			// save finishes replaces that field.
			bt = fb.decodeBitmap(mUrls.get(mPosition), config);
			try {
				// The name is built from the title and index, so "Poster" at index 2 gives
				// "Poster_2.jpg". Saving the same image again overwrites that file.
				saveFile(bt, mName + "_" + mPosition + ".jpg");
				mSaveMessage = "图片保存成功";
				msg.obj = mSaveMessage;
				msg.what = 1;
			} catch (Exception e) {
				// Also a picture that could not be loaded: bt is null then.
				mSaveMessage = "图片保存失败";
				msg.obj = mSaveMessage;
				msg.what = 2;
				e.printStackTrace();
			}

			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * Set by saveFile and read by the scanner callback when it connects, so the callback scans the
	 * most recently saved file.
	 */
	File myCaptureFile = null;
	/**
	 * Once connected, the scanner scans myCaptureFile as a JPEG and disconnects when the scan
	 * completes.
	 */
	final MediaScannerConnection msc = new MediaScannerConnection(getContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
		@Override
		public void onMediaScannerConnected() {
			msc.scanFile(myCaptureFile.getPath(), "image/jpeg");
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			msc.disconnect();
		}
	});

	public void saveFile(Bitmap bm, String fileName) throws IOException {
		File dirFile = new File(Setting.DIR_IMAGE);
		// mkdir creates only the last directory level, so the parent of Setting.DIR_IMAGE must
		// already exist.
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		myCaptureFile = new File(dirFile, fileName);
		// Write errors are caught and printed here, so the method still goes on to the media store
		// steps. A null bitmap throws NullPointerException instead, which this catch does not
		// handle and which reaches the caller.
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			// JPEG at quality 80 out of 100.
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Adds a copy of the file to the MediaStore under the file name, then broadcasts a scan
		// request for the file's own path.
		MediaStore.Images.Media.insertImage(getContext().getContentResolver(), myCaptureFile.getAbsolutePath(), fileName, null);
		getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + myCaptureFile)));
	}

	// 通知图库更新
	private static void scanPhoto(Context ctx, String imgFileName) {
		// Builds the same scan broadcast as saveFile, but with the URI from Uri.fromFile.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(imgFileName);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		ctx.sendBroadcast(mediaScanIntent);
	}

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Only a success message opens the dialog, and its button listener does nothing. A
			// message with what 2 passes this check without effect.
			if (msg.what == 1) {
				new AlertDialog(getContext()).builder().setMsg("已保存到您的相册").setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				}).show();

			}
		}
	};
}
