/*
 * Declares storage for a persisted count and an in-memory open-screen string.
 */
package com.galbetor.hshome.utils;

import android.content.Context;

public interface DateUtil {

	public void keepDate(int count, Context context);

	public void clearDate(Context context);
	
	public int getDate(Context context);
	
	public void set(String openScreen);
	
	public String get();
	
}
