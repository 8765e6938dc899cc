package com.ralrilia.filmfly.base.dialog;

import android.content.Context;

/**
 * 关于页的分享弹框：分享应用本身（标题、简介和下载链接，无图片）。
 * It is the share sheet of ShareDialog's (Context, title, text, url) form: the same share_dialog
 * layout, one icon per platform, posted through the shared mController.
 */
public class AboutShareDialog extends ShareDialog {

	public AboutShareDialog(Context context, String title, String text, String url) {
		super(context, title, text, url);
	}
}
