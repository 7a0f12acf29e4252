/*
 * Converts Chinese text to pinyin with pinyin4j: one method spells out each Han character in full,
 * and the other keeps only the first letter of each reading. Characters that have no reading are
 * copied through unchanged.
 */
package com.em.mobile.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class EmHZ2PY {
	
	/**
	 * 文字转拼音
	 */
	public static String getPinYin(String hanyu){
		// Only characters in U+4E00–U+9FA5 are converted, using their first reading in lowercase,
		// without tones, and with ü written as v. For example, "中a" gives "zhonga". A null input
		// throws at toCharArray, before the try block is reached.
		char[] hanyuArray;
		hanyuArray=hanyu.toCharArray();
		String[] tempStringArray; tempStringArray= new String[hanyuArray.length];
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
		int j =0;
		int total = hanyuArray.length;
		String result = "";
		while(j<total)
		{
			try {
				if(Character.toString(hanyuArray[j]).matches("[\\u4E00-\\u9FA5]+"))
					result+=PinyinHelper.toHanyuPinyinStringArray(hanyuArray[j],
							defaultFormat)[0];
				else result+=Character.toString(hanyuArray[j]);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// A failure on any character makes the whole result null rather than a partial
				// string.
				return null;
			} catch (NullPointerException e) {
				return null;
			}
			j++;
		}
		return result;
	}
	
	
	/**
	 * 文字转拼音首字母
	 */
	public static String getPinYinHeadChar(String hanyu) {
		String convert = "";
		for (int j = 0; j < hanyu.length(); j++) {
			char word = hanyu.charAt(j);
			// This uses pinyin4j's default format, and a null array marks a character with no
			// reading. For example, "中国a" gives "zga".
			String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
			if (pinyinArray != null) {
				convert += pinyinArray[0].charAt(0);
			} else {
				convert += word;
			}
		}
		return convert;
	}
}
