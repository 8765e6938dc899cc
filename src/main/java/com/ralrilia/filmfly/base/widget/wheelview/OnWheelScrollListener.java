package com.ralrilia.filmfly.base.widget.wheelview;

/**
 * 滚动控制状态的侦听器。 每当滚轮开始或停止滚动时发出通知
 */
public interface OnWheelScrollListener {
	/**
	 * 回调方法调用时滚动控制开始它的滚动
	 * @param wheel  滚动控制。
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * 回调方法调用每次滚动控制停止它的滚动
	 * @param wheel  滚动控制。
	 */
	void onScrollingFinished(WheelView wheel);
}
