/*
 * Locates and manages the app's image cache directory and its download root. Size and clearing
 * walk directory trees recursively through sizeOf and delete. Every directory getter creates the
 * folder on demand, and the storage root falls back to internal storage when no external files
 * directory is available.
 */
package com.sx.temobi.video.utils;

import java.io.File;
import java.util.Locale;

import android.content.Context;
import android.os.Environment;

/**
 * App file locations: the Glide image cache and the download directories.
 */
public class FileUtils {
	private static final String IMAGE_CACHE_DIR = "image_cache";

	public static File getImageCacheDirectory(Context context) {
		// Under the app cache directory, which the system may clear when space is low.
		File dir = new File(context.getCacheDir(), IMAGE_CACHE_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Total size in bytes of the files in the image cache, sub directories included.
	 */
	public static long getImageCacheSize(Context context) {
		return sizeOf(getImageCacheDirectory(context));
	}

	/**
	 * Human readable size, e.g. "0B", "12.3KB", "4.5MB", "1.2GB".
	 */
	public static String prettyFileSize(long size) {
		if (size < 1024) {
			// Values below 1024 stay in bytes; a negative size shows as "0B".
			return Math.max(size, 0) + "B";
		}
		// 1536 bytes gives "1.5KB". The unit is chosen before rounding, so 1,048,575 bytes gives
		// "1024.0KB", not "1.0MB".
		double kb = size / 1024.0;
		if (kb < 1024) {
			return String.format(Locale.US, "%.1fKB", kb);
		}
		double mb = kb / 1024.0;
		if (mb < 1024) {
			return String.format(Locale.US, "%.1fMB", mb);
		}
		return String.format(Locale.US, "%.1fGB", mb / 1024.0);
	}

	/**
	 * Deletes everything inside the image cache directory; the directory itself stays.
	 */
	public static void clearImageCacheDirectory(Context context) {
		File[] files = getImageCacheDirectory(context).listFiles();
		if (files != null) {
			for (File f : files) {
				// Each entry is deleted depth-first; failures are ignored and the loop goes on.
				delete(f);
			}
		}
	}

	public static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The sub directory sub of the app's external files directory, created if needed. Falls back to
	 * the internal files directory when no external storage is available.
	 */
	public static File getRootStorageDirectory(Context context, String sub) {
		File root = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is not available, so the internal
		// files directory is used instead.
		if (root == null) {
			root = context.getFilesDir();
		}
		// A null sub returns the root itself.
		File dir = sub == null ? root : new File(root, sub);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static File getDataDirectory() {
		return Environment.getDataDirectory();
	}

	private static long sizeOf(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long total = 0;
		File[] files = file.listFiles();
		// listFiles returns null on an I/O error or an unreadable directory, and such a directory
		// counts as 0 bytes.
		if (files != null) {
			for (File f : files) {
				total += sizeOf(f);
			}
		}
		return total;
	}

	private static void delete(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					delete(f);
				}
			}
		}
		// Runs after the children are gone, because a directory can only be deleted when it is
		// empty.
		file.delete();
	}
}
