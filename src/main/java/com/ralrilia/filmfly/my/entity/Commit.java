/*
 * Wraps a list of ReViewMine entries; the list stays null until set.
 */
package com.ralrilia.filmfly.my.entity;

import java.util.List;

public class Commit {
	List<ReViewMine> list;
	public List<ReViewMine> getList() {
		return list;
	}
	public void setList(List<ReViewMine> list) {
		this.list = list;
	}
	
	

}
