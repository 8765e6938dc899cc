/*
 * Callback a fragment implements so its host activity can forward back-key presses.
 */
package com.ralrilia.filmfly.search.activity;

public interface SearchWebFragmentBackListener {

	/**
	 * 按下返回键时回调
	 */
	public void onbackForward();
}
