/*
 * Checks user input with precompiled patterns and a per-character test. isSpecial counts anything
 * that is not a letter or digit in Character's sense as special, which covers whitespace and
 * punctuation but not Chinese characters. Every public method accepts null and returns false, ""
 * or 0 for it.
 */
package com.dorritix.until;

import java.util.regex.Pattern;

/** 输入校验用的字符串工具 */
public class StringUtil {
	/** 汉字（CJK 统一表意文字基本区） */
	private static final Pattern CHINESE = Pattern.compile("[\u4e00-\u9fa5]");
	/** 手机号：11 位数字，1 开头，第二位 3~9 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	/** 只含 ASCII 字母和数字 */
	private static final Pattern NUMBERS_AND_LETTERS = Pattern.compile("^[A-Za-z0-9]+$");

	/** 是否含有汉字 */
	public static boolean hasChinese(String str) {
		return str != null && CHINESE.matcher(str).find();
	}

	/** 是否是手机号码 */
	public static boolean isMobile(String str) {
		return str != null && MOBILE.matcher(str).matches();
	}

	/** 是否只由字母和数字组成（空串不算） */
	public static boolean isNumbersAndLetters(String str) {
		return str != null && NUMBERS_AND_LETTERS.matcher(str).matches();
	}

	/** 是否含有特殊字符（字母、数字、汉字以外的字符，包括空白和标点） */
	public static boolean hasString(String str) {
		if (str == null) {
			return false;
		}
		// Stops at the first special character, so "ab c" is true because of the space, and
		// StringFilter turns "ab c!" into "abc".
		for (int i = 0; i < str.length(); i++) {
			if (isSpecial(str.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/** 去掉特殊字符，只留下字母、数字和汉字 */
	public static String StringFilter(String str) {
		if (str == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (!isSpecial(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** 字符串长度，一个汉字算两个字符 */
	public static int getStringLengthIncludeChinese(String str) {
		if (str == null) {
			return 0;
		}
		int length = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			length += (c >= '\u4e00' && c <= '\u9fa5') ? 2 : 1;
		}
		return length;
	}

	/**
	 * Letters of any script count as letters, not only ASCII and Chinese.
	 */
	private static boolean isSpecial(char c) {
		return !Character.isLetterOrDigit(c);
	}
}
