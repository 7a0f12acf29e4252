package com.em.mobile.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Contact search and the side index rest on the pinyin of names. */
public class EmHZ2PYTest {

	@Test
	public void namesBecomePinyinAndInitialsWithOtherCharactersKept() {
		assertEquals("zhangsan", EmHZ2PY.getPinYin("张三"));
		assertEquals("lia1", EmHZ2PY.getPinYin("李a1"));
		assertEquals("zs", EmHZ2PY.getPinYinHeadChar("张三"));
		assertEquals("bjx", EmHZ2PY.getPinYinHeadChar("北京x"));
	}
}
