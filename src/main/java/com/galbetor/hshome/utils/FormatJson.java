/*
 * Declares parsers that turn server JSON into user and class objects and store offline messages,
 * plus conversions between Base64 text, files and bitmaps.
 */
package com.galbetor.hshome.utils;

import android.graphics.Bitmap;

import com.galbetor.hshome.info.ClassInfo;
import com.galbetor.hshome.info.UserInfo;

import java.util.List;

public interface FormatJson {
	public UserInfo loginFormatJson(String result);
	public List<ClassInfo> ClassFormatJson(String result);
	public List<ClassInfo> TeacherFormatJson(String result);
	public void getOfflineMessageJson(String result);
	public Bitmap getBitmapFromByte(String base64Code);
	public String encodeBase64File(String path);
	public void decoderBase64File(String base64Code,String target);
	public Bitmap getFormatPhoto(String result);
	
}
