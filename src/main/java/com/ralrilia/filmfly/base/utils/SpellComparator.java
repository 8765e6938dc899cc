/*
 * Orders any objects by their toString text, and counts any thrown exception, such as a null
 * argument, as equal.
 */
package com.ralrilia.filmfly.base.utils;

import java.util.Comparator;

public class SpellComparator implements Comparator<Object> {
	@Override
	public int compare(Object arg0, Object arg1) {
		int nRet = 0;
		try {
			nRet = (arg0.toString()).compareTo(arg1.toString());
		} catch (Exception e) {
			nRet = 0;
			e.printStackTrace();
		}

		return nRet;
	}
}
