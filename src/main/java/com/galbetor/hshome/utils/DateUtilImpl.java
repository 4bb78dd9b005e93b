/*
 * Holds app-wide flags in memory on one shared instance, created on first use, and persists a
 * single integer in the private count_com preferences file. keepDate writes that count with a
 * blocking commit. getDate reads it back, giving 0 when none is stored, and clearDate removes
 * every key in that file. The open-screen string, send flag, login notice and check flag are plain
 * fields, so they return to their defaults whenever the process restarts.
 */
package com.galbetor.hshome.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DateUtilImpl implements DateUtil {
	
	public static DateUtil dateUtil = null;
	public String openScreen = "0";
	public boolean isSend = false;
	public String loginNotice = null;
	public String isCheck = "0";

	public String getLoginNotice() {
		return loginNotice;
	}

	public void setLoginNotice(String loginNotice) {
		this.loginNotice = loginNotice;
	}
	
	public static DateUtil getDateUtil(){
		if(dateUtil == null){
			dateUtil = new DateUtilImpl();
		}
		return dateUtil;
	}
	
	public void keepDate(int count , Context context){
		SharedPreferences preferences = context.
				getSharedPreferences("count_com", Context.MODE_PRIVATE);
			     SharedPreferences.Editor editor = preferences.edit();
			     editor.putInt("count",count);
			     editor.commit();
	}
	
	public void clearDate(Context context){
		SharedPreferences preferences = context.
				getSharedPreferences("count_com", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.clear();
				editor.commit();
			
	}
	
	public int getDate(Context context){
		SharedPreferences preferences = context.
				getSharedPreferences("count_com", Context.MODE_PRIVATE);
			    return preferences.getInt("count",0);
	}
	
	public void set(String openScreen){
		this.openScreen = openScreen;
	}
	
	public String get(){
		return this.openScreen;
	}

	public boolean isSend() {
		return isSend;
	}

	public void setSend(boolean isSend) {
		this.isSend = isSend;
	}

	public String getIsCheck() {
		return isCheck;
	}

	public void setIsCheck(String isCheck) {
		this.isCheck = isCheck;
	}

}
