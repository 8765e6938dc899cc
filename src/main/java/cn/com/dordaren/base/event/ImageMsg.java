/*
 * Carries a message code with either an intent result or an image URL; the other field stays null.
 */
package cn.com.dordaren.base.event;

import android.content.Intent;

/**
 * 图片相关信息
 */

public class ImageMsg {

	public Intent data;
	public String url;
	public int msg;
	
	public ImageMsg(int msg, Intent data) {
		this.data = data;
		this.msg = msg;
	}
	
	public ImageMsg(int msg, String url) {
		this.msg = msg;
		this.url = url;
	}
	
}
