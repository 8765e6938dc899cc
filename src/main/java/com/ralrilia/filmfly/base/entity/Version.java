package com.ralrilia.filmfly.base.entity;

/**
 * 最新版本信息 (update/version)
 */
public class Version {

	/** 版本号，与已安装的 versionCode 比较 */
	private String version_code;
	private String version_name;
	private String title;
	private String content;
	/** 安装包下载地址 */
	private String url;

	public String getVersion_code() {
		return version_code;
	}

	public String getVersion_name() {
		return version_name;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getUrl() {
		return url;
	}
}
