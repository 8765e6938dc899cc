package com.ralrilia.filmfly.base.entity;

import com.ralrilia.filmfly.film.entity.Param;

/**
 * 启动广告：android / ios 为两种屏幕的图片地址，param.url 为点击后打开的网页
 */
public class Ad {

	private String android;
	private String ios;
	private Param param;

	public String getAndroid() {
		return android;
	}

	public String getIos() {
		return ios;
	}

	public Param getParam() {
		return param;
	}
}
