package com.em.mobile.util;

/**
 * The pinyin calls by the names most callers use; the work is done by EmHZ2PY.
 */
public class hz2py {

	public static String utf8_to_pinyin(String hanyu) {
		return EmHZ2PY.getPinYin(hanyu);
	}

	public static String utf8_to_headpinyin(String hanyu) {
		return EmHZ2PY.getPinYinHeadChar(hanyu);
	}
}
