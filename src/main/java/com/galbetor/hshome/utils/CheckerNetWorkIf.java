/*
 * Declares the network operations that CheckerNetWork implements: a connection-type lookup and
 * four XML requests, each returning a response string.
 */
package com.galbetor.hshome.utils;

import android.content.Context;

import com.galbetor.hshome.info.UserInfo;

public interface CheckerNetWorkIf {
	public int getwork(Context context);
	public String loginUserCheckRight(UserInfo userInfo,String type,String deviceid);
	public String getUserPhoto(String userId);
	public String interactionCheck(UserInfo userInfo,String type,String classId);
	public String uploadDate(UserInfo userInfo);
	
}
