/*
 * Stores and reads string values in one app preferences file, keyed by a user name, and can wipe
 * that whole file.
 */
package com.galbetor.hshome.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.galbetor.hshome.info.UserInfo;

public class SharedPreferencess {
	private static final String SHAREDFERENCE_NAME = "hsdoc_com";

	public static void keepUser(Context context, String userName, String content) {

		SharedPreferences sp = context.getSharedPreferences(SHAREDFERENCE_NAME,
				Context.MODE_APPEND);
		SharedPreferences.Editor ed = sp.edit();
		// The content goes under the userName key; commit writes it before returning.
		ed.putString(userName, content);
		ed.commit();
	}

	public static UserInfo Readuser(Context context, String userName) {
		UserInfo userInfo = new UserInfo();
		SharedPreferences sp = context.getSharedPreferences(SHAREDFERENCE_NAME,
				Context.MODE_APPEND);
		// The stored content, not the key, becomes the user name; an empty string when nothing was
		// stored.
		String name = sp.getString(userName, "");
		userInfo.setUserName(name);
		return userInfo;
	}
	
	/**
	 * 清除本地所有数据
	 */
	public static void clear(Context context) {
		SharedPreferences pre = context.getSharedPreferences(SHAREDFERENCE_NAME,
				Context.MODE_APPEND);
		SharedPreferences.Editor edit = pre.edit();
		// Removes every key in this file, including all values written by keepUser.
		edit.clear();
		edit.commit();
	}
	
}
