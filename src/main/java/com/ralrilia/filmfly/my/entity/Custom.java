/*
 * Serializable pair of a page string and a Params object. Serializing a Custom whose param is set
 * relies on Params being Serializable too.
 */
package com.ralrilia.filmfly.my.entity;

import java.io.Serializable;

public class Custom implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private String page;
	private Params param;
	public String getPage() {
		return page;
	}
	public void setPage(String page) {
		this.page = page;
	}
	public Params getParam() {
		return param;
	}
	public void setParam(Params param) {
		this.param = param;
	}
	
	

}
