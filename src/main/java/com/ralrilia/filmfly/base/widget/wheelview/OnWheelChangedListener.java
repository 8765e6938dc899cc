package com.ralrilia.filmfly.base.widget.wheelview;

/**
 * 更改在摆动控制的监听。 每次改变轮状态时都会调用此监听
 */
public interface OnWheelChangedListener {
	/**
	 * 回调滚动控制状态的变化
	 * @param wheel  滚轮控制执行更改。
	 * @param oldValue  轮的旧值。
	 * @param newValue  轮的新值。
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
