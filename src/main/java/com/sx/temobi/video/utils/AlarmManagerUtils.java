/*
 * Schedules a one-shot wake-up alarm that starts a service after a delay in seconds, keyed by a
 * tag so a later call with the same tag replaces the earlier alarm.
 */
package com.sx.temobi.video.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmManagerUtils {

	/**
	 * Starts serviceClass after the given number of seconds. The tag identifies the alarm, so
	 * adding again with the same tag replaces the earlier one.
	 */
	public static void addAlarm(Context context, int seconds, Class<?> serviceClass, String tag) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			return;
		}
		Intent intent = new Intent(context, serviceClass);
		// The tag's hash becomes the PendingIntent request code. A null tag uses 0, so all
		// untagged alarms for the same service share one slot.
		int requestCode = tag != null ? tag.hashCode() : 0;
		PendingIntent pi = PendingIntent.getService(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The 1000L keeps the multiplication in long: 3,000,000 seconds times 1000 would overflow
		// int.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, pi);
	}
}
