/* Stand-in for the Baidu Mobile Statistics SDK's StatService (an analytics service), not the real SDK:
 * nothing is collected or sent; every call is only written to the debug log under the tag "StatService". */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public final class StatService {

    private static final String TAG = "StatService";

    private StatService() {
    }

    public static void setSessionTimeOut(int seconds) {
        Log.d(TAG, "setSessionTimeOut " + seconds);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + name(context));
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + name(context));
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "onEvent " + eventId + " label=" + label);
    }

    public static void onEventDuration(Context context, String eventId, String label, long milliseconds) {
        Log.d(TAG, "onEventDuration " + eventId + " label=" + label + " duration=" + milliseconds);
    }

    public static void onEventEnd(Context context, String eventId, String label) {
        Log.d(TAG, "onEventEnd " + eventId + " label=" + label);
    }

    public static void setAppChannel(Context context, String channel, boolean save) {
        Log.d(TAG, "setAppChannel " + channel + " save=" + save);
    }

    private static String name(Context context) {
        return context == null ? "null" : context.getClass().getSimpleName();
    }
}
