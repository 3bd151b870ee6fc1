/*
 * Process-wide singleton that records open activities in a stack so screens can be closed by class
 * or all at once. Activities register through addActivity. Both finishing methods remove the
 * entries under the lock and call finish() only after the lock is released.
 */
package com.sx.temobi.video.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import android.app.Activity;
import android.content.Context;

/**
 * Stack of the app's open activities, used to close screens by class and to exit the app.
 */
public class AppManager {
	/**
	 * Created lazily. getAppManager is synchronized, so only one instance is ever made.
	 */
	private static AppManager instance;

	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		// Null and already-registered activities are ignored, so each activity appears at most
		// once.
		if (activity != null && !activityStack.contains(activity)) {
			activityStack.add(activity);
		}
	}

	/**
	 * Finishes and removes every activity of the given class.
	 */
	public void finishActivity(Class<?> cls) {
		List<Activity> toFinish = new ArrayList<Activity>();
		synchronized (this) {
			Iterator<Activity> it = activityStack.iterator();
			while (it.hasNext()) {
				Activity activity = it.next();
				// Exact class match, so subclasses of cls are left open.
				if (activity.getClass().equals(cls)) {
					toFinish.add(activity);
					it.remove();
				}
			}
		}
		for (Activity activity : toFinish) {
			// Activities already finishing are only removed from the stack, not finished again.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * Finishes all activities and clears the stack. The process itself is left alone.
	 */
	public void AppExit(Context context) {
		List<Activity> toFinish;
		synchronized (this) {
			// The stack is copied and cleared inside the lock, so activities added after this
			// point are not affected.
			toFinish = new ArrayList<Activity>(activityStack);
			activityStack.clear();
		}
		for (Activity activity : toFinish) {
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
