/*
 * Process-wide singleton that keeps the activities registered through pushActivity.
 * popAllActivityExceptOne later finishes every recorded screen that is not a MainActivity. Nothing
 * here is synchronized.
 */
package com.galbetor.hshome.utils;

import android.app.Activity;

import com.galbetor.hshome.MainActivity;

import java.util.Iterator;
import java.util.Stack;

/**
 * 记录打开的页面，登录成功后关闭登录验证等页面，只留下主界面
 */
public class ScreenManager {
	private static ScreenManager instance;
	private Stack<Activity> activityStack = new Stack<Activity>();

	private ScreenManager() {
	}

	public static ScreenManager getScreenManager() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	/**
	 * 记录页面
	 */
	public void pushActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * 关闭除主界面外记录的所有页面
	 */
	public void popAllActivityExceptOne() {
		// Removing through the iterator avoids ConcurrentModificationException. Entries already
		// finishing are dropped without another finish call. MainActivity entries stay in the
		// stack.
		Iterator<Activity> it = activityStack.iterator();
		while (it.hasNext()) {
			Activity activity = it.next();
			if (activity.isFinishing()) {
				it.remove();
			} else if (!(activity instanceof MainActivity)) {
				activity.finish();
				it.remove();
			}
		}
	}
}
