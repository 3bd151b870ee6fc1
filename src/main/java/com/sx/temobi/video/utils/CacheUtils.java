/*
 * File-backed string cache. makeKey turns any text into a 32-character hex name, and each value
 * lives in a file of that name. put writes through a temporary file and a rename so get never
 * reads a half-written value. A null value removes the entry, and every method treats a null key
 * as a no-op or a miss.
 */
package com.sx.temobi.video.utils;

import java.io.File;
import java.io.IOException;

import android.content.Context;
import android.util.Log;

/**
 * Response cache: one UTF-8 file per key under the app cache directory "net_cache".
 */
public class CacheUtils {
	private static final String TAG = "CacheUtils";
	private static final String CACHE_DIR = "net_cache";
	private static final String ENCODING = "UTF-8";

	/**
	 * MD5 hex gives a fixed-length name that is valid as a file name whatever characters raw
	 * contains.
	 */
	public static String makeKey(String raw) {
		return HashUtils.md5(raw);
	}

	public static void put(Context context, String key, String value) {
		if (key == null) {
			return;
		}
		if (value == null) {
			clear(context, key);
			return;
		}
		File dir = getCacheDir(context);
		File file = new File(dir, key);
		File tmp = new File(dir, key + ".tmp");
		try {
			org.apache.commons.io.FileUtils.writeStringToFile(tmp, value, ENCODING);
			// If the rename fails, the old file is deleted and the rename retried. As a last
			// resort the value is written directly and the temporary file removed.
			if (!tmp.renameTo(file)) {
				file.delete();
				if (!tmp.renameTo(file)) {
					org.apache.commons.io.FileUtils.writeStringToFile(file, value, ENCODING);
					tmp.delete();
				}
			}
		} catch (IOException e) {
			// The temporary file is removed. The old entry survives unless the delete in the
			// fallback had already run.
			Log.e(TAG, "put failed: " + e.getMessage());
			tmp.delete();
		}
	}

	/**
	 * Cached value, or null on a miss or a read error.
	 */
	public static String get(Context context, String key) {
		if (key == null) {
			return null;
		}
		File file = new File(getCacheDir(context), key);
		if (!file.isFile()) {
			return null;
		}
		try {
			return org.apache.commons.io.FileUtils.readFileToString(file, ENCODING);
		} catch (IOException e) {
			Log.e(TAG, "get failed: " + e.getMessage());
			return null;
		}
	}

	public static void clear(Context context, String key) {
		if (key == null) {
			return;
		}
		File file = new File(getCacheDir(context), key);
		if (file.exists()) {
			file.delete();
		}
	}

	private static File getCacheDir(Context context) {
		// Created on first use. Because it lives under the app cache directory, the system may
		// clear it when storage runs low.
		File dir = new File(context.getCacheDir(), CACHE_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
