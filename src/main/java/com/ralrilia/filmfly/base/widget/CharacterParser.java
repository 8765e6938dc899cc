package com.ralrilia.filmfly.base.widget;

import java.nio.charset.Charset;

/**
 * 汉字转拼音首字母，用于城市、影院的拼音搜索。
 * Each Chinese character is encoded in GB2312; a first-level character (0xB0A1-0xD7F9, ordered
 * by pinyin) gets its initial from the code where each initial's block starts. Other characters,
 * second-level ones included, are kept as they are. "北京" gives "bj", "CGV影城" gives "CGVyc".
 */
public class CharacterParser {

	private static final Charset GB2312 = Charset.forName("GB2312");
	/** 各首字母在 GB2312 一级汉字中的起始编码，最后一个是一级汉字的结束编码 */
	private static final int[] BOUNDS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1,
			0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6,
			0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA };
	private static final String LETTERS = "abcdefghjklmnopqrstwxyz";

	private static CharacterParser characterParser = new CharacterParser();

	public static CharacterParser getInstance() {
		return characterParser;
	}

	/**
	 * 把一个词转成拼音首字母串
	 */
	public String getSelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < chs.length(); i++) {
			char c = chs.charAt(i);
			buffer.append(c < 0x80 ? c : convert(c));
		}
		return buffer.toString();
	}

	private char convert(char c) {
		byte[] bytes = String.valueOf(c).getBytes(GB2312);
		if (bytes.length == 2) {
			int code = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
			for (int i = 0; i < LETTERS.length(); i++) {
				if (code >= BOUNDS[i] && code < BOUNDS[i + 1]) {
					return LETTERS.charAt(i);
				}
			}
		}
		return c;
	}
}
