package com.sx.temobi.video.utils;

public class RegexUtils {

	/**
	 * Removes every carriage return and line feed. Null gives null.
	 */
	public static String deleteCRLF(String text) {
		if (text == null) {
			return null;
		}
		return text.replaceAll("[\\r\\n]", "");
	}
}
