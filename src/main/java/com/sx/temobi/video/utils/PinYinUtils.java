/*
 * Converts names to pinyin with pinyin4j, one character at a time. Chinese characters take their
 * first reading in lowercase without tones; every other character is copied unchanged. getPinYin
 * keeps the whole reading and getPinYinHeadChar only its first letter.
 */
package com.sx.temobi.video.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin for names, used for sorting and searching. Characters without a pinyin reading are kept
 * as they are; a null name gives "".
 */
public class PinYinUtils {

	private static HanyuPinyinOutputFormat createFormat() {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// ü is written as v, so 女 becomes "nv".
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		return format;
	}

	/** First reading of c, or null when c is not a Chinese character. */
	private static String toPinYin(char c, HanyuPinyinOutputFormat format) {
		// ASCII characters skip the lookup and are kept as typed, so letters keep their case.
		if (c < 0x80) {
			return null;
		}
		try {
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			// pinyin4j returns null for non-Chinese characters. For characters with several
			// readings, only the first is used.
			if (readings != null && readings.length > 0 && readings[0] != null && readings[0].length() > 0) {
				return readings[0];
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// not reachable with the format above
		}
		return null;
	}

	/**
	 * Full pinyin in lower case without tones, e.g. "张三" -> "zhangsan".
	 */
	public static String getPinYin(String src) {
		return convert(src, false);
	}

	/**
	 * First letter of each Chinese character's pinyin, e.g. "张三" -> "zs".
	 */
	public static String getPinYinHeadChar(String src) {
		return convert(src, true);
	}

	/** Each Chinese character becomes its pinyin (or its first letter); others are kept. */
	private static String convert(String src, boolean headOnly) {
		if (src == null) {
			return "";
		}
		// One format object is shared by every character of this call.
		HanyuPinyinOutputFormat format = createFormat();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			String py = toPinYin(c, format);
			if (py == null) {
				sb.append(c);
			} else if (headOnly) {
				// Mixed input keeps its other characters: "Tom张" gives "Tomz" here and "Tomzhang"
				// in full mode.
				sb.append(py.charAt(0));
			} else {
				sb.append(py);
			}
		}
		return sb.toString();
	}
}
