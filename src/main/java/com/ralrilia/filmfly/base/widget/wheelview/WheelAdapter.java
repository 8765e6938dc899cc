package com.ralrilia.filmfly.base.widget.wheelview;

/**
 * 界面滚动适配器
 */
public interface WheelAdapter {

	/**
	 * @return  滚动控制适配器包含项目的数量
	 */
	public int getItemsCount();
	
	/**
	 * @return 将被显示的滚轮控制最大长度
	 */
	public int getMaximumLength();
	
	/**
	 * 获取滚动控制项
	 * @param index 项目索引 
	 * @return 该索引字符项 
	 */
	public String getItem(int index);
}
