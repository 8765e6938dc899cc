package com.ralrilia.filmfly.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * 当前时间，例如 2024-05-01 10:30（下拉刷新的最后更新时间）
	 */
	public static String getDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
	}

	/**
	 * 当前时间到秒，例如 2024-05-01 10:30:15
	 */
	public static String getDateSTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}

	/**
	 * 合并重复的次卡 id 并计数：每张券一个 id 的 "A,A,B" 变为 "A_2,B_1"（顺序按第一次出现），
	 * 与 MovieCardFragment.selectCountCards/selectCountCard 读取的格式相同
	 */
	public static String comtainPP(String ids) {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (String id : ids.split(",")) {
			if (id.length() > 0) {
				counts.put(id, counts.containsKey(id) ? counts.get(id) + 1 : 1);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(entry.getKey()).append("_").append(entry.getValue());
		}
		return sb.toString();
	}
}
