/*
 * Offers an app update through the system download manager and installs the result.
 * showNoticeDialog stores the URL and file name and shows a dialog; its update button calls
 * showDownloadDialog, which queues the download into the public Downloads folder and registers a
 * completion receiver. localSavePath is set only by showNoticeDialog, so that call should come
 * before showDownloadDialog. When the matching download completes, the receiver looks up the saved
 * file and launches the package installer. It does so only if the archive's package name and
 * signatures match the running app.
 */
package com.ralrilia.filmfly.base.update;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;

import com.ralrilia.filmfly.base.dialog.AlertDialog;

import java.io.File;
import java.util.Arrays;

public class UpdateManager {

	/* 下载中 */
	private static final int DOWNLOAD = 1;
	/* 下载结束 */
	private static final int DOWNLOAD_FINISH = 2;

	/* 下载保存路径 */
	private String localSavePath;

	/* 记录进度条数量 */
	private int progress;

	/* 是否取消更新 */
	private boolean cancelUpdate = false;

	private Context mContext;
	/* 更新进度条 */
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;

	/** 更新内容 **/
	private AlertDialog mDialog;
	private Dialog mLoadingDialog;
	private ProgressBar mProgressBar;

	/*** 下载地址 ***/
	private String downloadUrl;

	/**
	 * Id returned by enqueue for the latest request; completion broadcasts carrying any other id
	 * are ignored.
	 */
	private long downId;

	private DownloadManager downloadManager;

	/**
	 * Kept so a new request can unregister the previous receiver, and cleared once the receiver
	 * has handled its download.
	 */
	private BroadcastReceiver mReceiver;

	/**
	 * 更新接口
	 */
	public UpdateManager(Context context) {
		this.mContext = context;
		downloadManager = (DownloadManager) mContext
				.getSystemService(Context.DOWNLOAD_SERVICE);

	}

	/*** 展示系统更行窗口 **/
	public void showNoticeDialog(String title, String msg, String downurl,
			String apkname) {
		// Kept in fields because the button listener and showDownloadDialog read them later.
		this.downloadUrl = downurl;
		this.localSavePath = apkname;

		mDialog = new AlertDialog(mContext).builder();
		mDialog.setTitle(title)
				.setMsg(msg)
				.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				})
				.setPositiveButton("更新", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDownloadDialog(downloadUrl);
					}
				}).show();
	}

	/**
	 * 通过系统下载管理器下载更新
	 */
	@SuppressLint("NewApi")
	public void showDownloadDialog(String url) {
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		// Wi-Fi or mobile data may be used, but not while roaming.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
				| DownloadManager.Request.NETWORK_MOBILE);
		request.setAllowedOverRoaming(false);
		// The MIME type comes from the URL's file extension; an unrecognised extension yields
		// null.
		request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(url)));
		request.setShowRunningNotification(true);
		request.setDestinationInExternalPublicDir(
				Environment.DIRECTORY_DOWNLOADS, localSavePath);
		request.setTitle("下载更新");

		// enqueue returns at once; the id is stored before the receiver is registered so the first
		// completion can be matched.
		downId = downloadManager.enqueue(request);

		reqRecevier();

	}

	@SuppressLint("NewApi")
	public void reqRecevier() {
		// Only one pending receiver is kept, so the previous download will no longer lead to an
		// install.
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
		}
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without this extra gives 0.
				long DownLoadId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0);

				if (downId != DownLoadId) {
					return;
				}
				// Unregisters itself on the matching completion, so each request triggers at most
				// one install attempt.
				mContext.unregisterReceiver(this);
				mReceiver = null;

				DownloadManager.Query query = new DownloadManager.Query().setFilterById(DownLoadId);
				Cursor c = downloadManager.query(query);
				String path;
				try {
					// Reads the local file name from the first row; the cursor is closed in
					// finally even if the lookup throws.
					c.moveToFirst();
					path = c.getString(c
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
				} finally {
					c.close();
				}
				// Stops unless a path exists and the downloaded archive passes the package-name
				// and signature check.
				if (path == null || !isSignedLikeThisApp(context, path)) {
					return;
				}
				Intent install = new Intent(Intent.ACTION_VIEW);
				File saveFile = new File(path);
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Points the intent at the file as an APK; the NEW_TASK flag lets startActivity
				// run from a non-activity context.
				install.setDataAndType(Uri.parse("file://" + saveFile.toString()), "application/vnd.android.package-archive");

				
				context.startActivity(install);

			}
		};
		mContext.registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	/**
	 * Returns true only when the archive can be parsed, has at least one signature, and has this
	 * app's package name. Its signature array must also equal the installed app's element by
	 * element in the same order. A failed lookup gives false.
	 */
	private boolean isSignedLikeThisApp(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** 下载更新 **/

	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Only DOWNLOAD copies the progress field to the bar; other codes are ignored, and
			// returning false lets the Handler's own handleMessage run as well.
			switch (msg.what) {
			case DOWNLOAD:
				/* 设置进度条 */
				mProgress.setProgress(progress);
				break;
			}
			return false;
		}
	});

}
