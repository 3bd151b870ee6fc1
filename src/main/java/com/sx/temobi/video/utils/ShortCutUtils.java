package com.sx.temobi.video.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Launcher home screen shortcuts of the app.
 */
public class ShortCutUtils {
	private static final String TAG = "ShortCutUtils";
	private static final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";

	/** Favorites providers of the stock launchers, the classic one first. */
	private static final String[] FAVORITES_URIS = {
			"content://com.android.launcher.settings/favorites?notify=true",
			"content://com.android.launcher2.settings/favorites?notify=true",
			"content://com.android.launcher3.settings/favorites?notify=true" };

	/**
	 * Whether the launcher holds a shortcut titled name. False when no launcher provider can be
	 * read (most launchers no longer expose it).
	 */
	public static boolean hasShortcut(Context context, String name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		ContentResolver cr = context.getContentResolver();
		for (String uri : FAVORITES_URIS) {
			Cursor c = null;
			try {
				c = cr.query(Uri.parse(uri), new String[] { "title" }, "title=?", new String[] { name }, null);
				if (c != null && c.getCount() > 0) {
					return true;
				}
			} catch (Exception e) {
				Log.d(TAG, "launcher provider not readable: " + uri);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return false;
	}

	/**
	 * Asks the launcher to remove the shortcut titled name that starts this app.
	 */
	public static void deleteShortCut(Context context, String name) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch == null) {
			launch = new Intent(Intent.ACTION_MAIN);
			launch.addCategory(Intent.CATEGORY_LAUNCHER);
			launch.setPackage(context.getPackageName());
		}
		Intent intent = new Intent(ACTION_UNINSTALL_SHORTCUT);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		context.sendBroadcast(intent);
	}
}
