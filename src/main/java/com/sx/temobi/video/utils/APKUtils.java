/*
 * Reads this app's version code and name from the PackageManager and checks whether another
 * package is installed. Failed lookups give 0, "" or false instead of throwing.
 */
package com.sx.temobi.video.utils;

import java.util.List;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

public class APKUtils {

	/**
	 * versionCode of this app, 0 if the package cannot be found.
	 */
	public static int getVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * versionName of this app, "" if the package cannot be found.
	 */
	public static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionName can be absent from the manifest, in which case "" is returned instead of
			// null.
			return info.versionName != null ? info.versionName : "";
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Whether the package pkg is installed on the device.
	 */
	public static boolean isAvailable(Context context, String pkg) {
		if (pkg == null) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		// Linear scan of every installed package with an exact name match. A null list counts as
		// not installed.
		List<PackageInfo> infos = pm.getInstalledPackages(0);
		if (infos != null) {
			for (PackageInfo info : infos) {
				if (pkg.equals(info.packageName)) {
					return true;
				}
			}
		}
		return false;
	}
}
