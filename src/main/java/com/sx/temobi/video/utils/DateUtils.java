/*
 * Formats and parses dates for three places: server JSON, the local database and the user
 * interface. All formatting uses Locale.CHINA and the device's default time zone. Parsing tries
 * several patterns in a strict, prefix-only mode. toBeauty picks a relative or calendar-based
 * label from the distance between the date and now.
 */
package com.sx.temobi.video.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date text for the server (JSON), the local database and the UI. A new SimpleDateFormat is made
 * per call because the class is not thread safe.
 */
public class DateUtils {
	private static final String JSON_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String LONG_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_PATTERN = "yyyy-MM-dd";
	private static final String TIME_PATTERN = "HH:mm";
	private static final String BEAUTY_DATE_PATTERN = "M月d日";

	/** Accepted when parsing server dates, tried in this order. */
	private static final String[] PARSE_PATTERNS = { JSON_PATTERN, LONG_PATTERN, DATE_PATTERN };

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/**
	 * Server date text, or null for a null date.
	 */
	public static String toJSONDate(Date date) {
		if (date == null) {
			return null;
		}
		return format(JSON_PATTERN, date);
	}

	/**
	 * Parses a server date ("yyyy-MM-dd'T'HH:mm:ss", trailing fractions or zones are ignored; the
	 * plain "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd" forms are accepted too). Null or empty text
	 * gives null.
	 */
	public static Date parseJSONDate(String text) throws ParseException {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		if (s.length() == 0) {
			return null;
		}
		// Order matters because parse(String, ParsePosition) accepts a matching prefix and ignores
		// the rest. "2015-03-08T10:20:30.123+08:00" matches the JSON pattern and drops the
		// fraction and zone. "2015-03-08 10:20:30" fails at the 'T' and matches the second
		// pattern. Trying DATE_PATTERN first would silently drop every time.
		for (String pattern : PARSE_PATTERNS) {
			SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.CHINA);
			// Non-lenient, so impossible values such as month 13 fail this pattern instead of
			// rolling over.
			f.setLenient(false);
			Date d = f.parse(s, new ParsePosition(0));
			if (d != null) {
				return d;
			}
		}
		// Reached only when no pattern matches at the start of the trimmed text. The error offset
		// is always 0.
		throw new ParseException("Unparseable date: \"" + text + "\"", 0);
	}

	/**
	 * Like parseJSONDate(String), but returns def for null, empty or unparseable text.
	 */
	public static Date parseJSONDate(String text, Date def) {
		try {
			Date d = parseJSONDate(text);
			return d != null ? d : def;
		} catch (ParseException e) {
			return def;
		}
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss", the DATETIME text of the local database.
	 */
	public static String toLongDate(Date date) throws ParseException {
		if (date == null) {
			// Null gives "" here, while toJSONDate gives null.
			return "";
		}
		return format(LONG_PATTERN, date);
	}

	/**
	 * "yyyy-MM-dd"
	 */
	public static String toDate(Date date) {
		if (date == null) {
			return "";
		}
		return format(DATE_PATTERN, date);
	}

	/**
	 * "HH:mm"
	 */
	public static String toTime(Date date) throws ParseException {
		if (date == null) {
			return "";
		}
		return format(TIME_PATTERN, date);
	}

	/**
	 * Month and day, e.g. "3月8日".
	 */
	public static String toBeautyDate(Date date) {
		if (date == null) {
			return "";
		}
		return format(BEAUTY_DATE_PATTERN, date);
	}

	/**
	 * "HH:mm"
	 */
	public static String toBeautyTime(Date date) {
		if (date == null) {
			return "";
		}
		return format(TIME_PATTERN, date);
	}

	/**
	 * Friendly relative time: "刚刚", "N分钟前", "N小时前", "昨天 HH:mm", then "M月d日" within the
	 * current year or "yyyy-MM-dd" before it.
	 */
	public static String toBeauty(Date date) {
		if (date == null) {
			return "";
		}
		Calendar now = Calendar.getInstance(Locale.CHINA);
		long diff = now.getTimeInMillis() - date.getTime();
		// Dates up to one minute ahead count as "just now": 30 s in the future gives diff -30000,
		// then "刚刚". Later future dates and anything at least a day old skip to the calendar
		// checks.
		if (diff >= -MINUTE) {
			if (diff < MINUTE) {
				return "刚刚";
			}
			if (diff < HOUR) {
				// Integer division truncates: 90 minutes is 5,400,000 ms, which gives 1 hour, not
				// 1.5.
				return (diff / MINUTE) + "分钟前";
			}
			if (diff < DAY) {
				return (diff / HOUR) + "小时前";
			}
		}
		Calendar then = Calendar.getInstance(Locale.CHINA);
		then.setTime(date);
		Calendar yesterday = (Calendar) now.clone();
		// Yesterday means the previous calendar day, and only dates a day or more old reach this
		// check. At 10:00 on the 8th, 08:00 on the 7th is 26 hours ago and gives "昨天 08:00", while
		// 11:00 on the 7th is 23 hours ago and gives "23小时前".
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		if (then.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
			return "昨天 " + format(TIME_PATTERN, date);
		}
		// Any date in the current year falls here, including dates more than a minute in the
		// future.
		if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			return format(BEAUTY_DATE_PATTERN, date);
		}
		return format(DATE_PATTERN, date);
	}
}
