/*
 * Holds a single url string with a getter and setter.
 */
package com.ralrilia.filmfly.my.entity;

public class AdPb {
	String url;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
}
