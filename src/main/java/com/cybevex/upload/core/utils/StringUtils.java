/*
 * String helpers: isEmpty treats null like a zero-length string, and findAndReplace swaps every
 * literal occurrence, without regular expressions.
 */
package com.cybevex.upload.core.utils;

public class StringUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * 将source中所有的find替换为replace
	 */
	public static String findAndReplace(String source, String find, String replace) {
		return source.replace(find, replace);
	}
}
