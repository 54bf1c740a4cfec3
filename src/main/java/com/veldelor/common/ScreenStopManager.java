/*
 * Keeps one process-wide stack of live activities so screens can be closed in bulk, for example
 * back to login. Activities push themselves in onCreate and pop themselves in onDestroy.
 * popAllActivityExceptOne finishes from the top down to the first activity of a given class.
 * popAllActivityExceptOne2 finishes every activity not of that class.
 */
package com.veldelor.common;

import java.util.Stack;

import android.app.Activity;

/**
 * Activity栈管理
 */
public class ScreenStopManager {

	private static ScreenStopManager instance;
	private Stack<Activity> activityStack = new Stack<Activity>();

	/**
	 * The instance is created lazily, and synchronized keeps two threads from creating two
	 * managers.
	 */
	public static synchronized ScreenStopManager getScreenStopManager() {
		if (instance == null) {
			instance = new ScreenStopManager();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		activityStack.add(activity);
	}

	/** 移出栈（在onDestroy中调用，已移出的不再处理） */
	public void popActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/** 栈顶Activity */
	public Activity currentActivity() {
		if (activityStack.isEmpty()) {
			return null;
		}
		return activityStack.lastElement();
	}

	/**
	 * 从栈顶起结束Activity，直到cls（登录界面）为止
	 */
	public void popAllActivityExceptOne(Class<?> cls) {
		while (true) {
			Activity activity = currentActivity();
			// It stops at the first activity of cls counting from the top, and that activity and
			// everything below it stay open. If no activity of cls is on the stack, the stack is
			// emptied.
			if (activity == null || activity.getClass().equals(cls)) {
				break;
			}
			// The activity is popped before finish, so the later popActivity from its onDestroy
			// finds nothing to remove.
			activityStack.pop();
			activity.finish();
		}
	}

	/**
	 * 退出登录：结束栈中除cls（登录界面）外的所有Activity
	 */
	public void popAllActivityExceptOne2(Class<?> cls) {
		// The loop iterates over a copy because it removes from the stack. Unlike the method
		// above, it also closes activities below an instance of cls.
		for (Activity activity : new java.util.ArrayList<Activity>(activityStack)) {
			if (!activity.getClass().equals(cls)) {
				activityStack.remove(activity);
				activity.finish();
			}
		}
	}
}
