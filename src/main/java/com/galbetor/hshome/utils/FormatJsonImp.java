/*
 * Turns server response strings into app objects and converts Base64 data to and from files and
 * bitmaps, using one shared instance created on first use. The JSON parsers expect fixed top-level
 * keys: post, classinfor and offlinemsg. Parse errors are printed and swallowed, so callers get
 * null, an empty or partly filled list, or a partial effect instead of an exception. The
 * offline-message parser hands each entry to DSAplication.tcp for storage, and showTips reuses one
 * static toast across calls.
 */
package com.galbetor.hshome.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.widget.Toast;

import com.galbetor.hshome.DSAplication;
import com.galbetor.hshome.info.ClassInfo;
import com.galbetor.hshome.info.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormatJsonImp implements FormatJson{
	public static FormatJson formatJson = null;
	/**
	 * Made on the first showTips call with that call's context and reused by every later call.
	 */
	private static TipsToast tipsToast;
	
	public static FormatJson getFormatJson(){
		if(formatJson == null){
			formatJson =  new FormatJsonImp();
		}
		return formatJson;
	}
	
	//返回用户信息
	@Override
	public UserInfo loginFormatJson(String result) {
		// Only the first element of the post array is read, and a null result or an empty array
		// gives null. The UserInfo is created before the eight keys are read, so a missing key
		// returns an empty UserInfo rather than null.
		JSONObject jo;
		UserInfo userInfo = null;
		if(result != null){
			try{
				jo = new JSONObject(result);
				JSONArray js = jo.getJSONArray("post");
				if(js.length() != 0){
					userInfo =  new UserInfo();
					JSONObject j = (JSONObject) js.get(0);
					String userId = j.getString("userid");
					String userName = j.getString("username");
					String userType = j.getString("usertype");
					String userTel = j.getString("usertel");
					String userPhoto = j.getString("userphoto");
					String userEmail =j.getString("useremail");
					String userUrl = j.getString("url");
					String userSerid = j.getString("schserid");
					// userid must be numeric or empty: "42" sets id 42 and "" sets 0. Every other
					// empty field becomes null, so callers test for null rather than for an empty
					// string.
					if(!userId.equals("")){
						userInfo.setUserId(Integer.parseInt(userId));
					}else{
						userInfo.setUserId(0);
					}
					
					if(!userSerid.equals("")){
						userInfo.setUserSerid(userSerid);
					}else{
						userInfo.setUserSerid(null);
					}
					
					
					if(!userName.equals("")){
						userInfo.setUserName(userName);		
					}else{
						userInfo.setUserName(null);
					}
					
					if(!userType.equals("")){
						userInfo.setUserType(userType);
					}else{
						userInfo.setUserType(null);
					}
					
					if(!userTel.equals("")){
						userInfo.setUserTel(userTel);
					}else{
						userInfo.setUserTel(null);
					}
					
					if(!userPhoto.equals("")){
						userInfo.setUserPhoto(userPhoto);
					}else{
						userInfo.setUserPhoto(null);
					}
					
					if(!userEmail.equals("")){
						userInfo.setUserEmail(userEmail);
					}else{
						userInfo.setUserEmail(null);
					}
					
					if(!userUrl.equals("")){
						userInfo.setUserUrl(userUrl);
					}else{
						userInfo.setUserUrl(null);
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		return userInfo;
	}

	//返回班级列表
	@Override
	public List<ClassInfo> ClassFormatJson(String result) {
		JSONObject json = null;
		JSONArray jArray = null;
		// Gets one ClassInfo per classinfor entry, holding classid and classname; on a parse error
		// the entries read so far are still returned.
		List<ClassInfo> listClass = new ArrayList<ClassInfo>();
		try {
			json = new JSONObject(result);
			jArray = json.getJSONArray("classinfor");
			for(int i = 0 ; i < jArray.length() ; i++){
				JSONObject js = (JSONObject) jArray.get(i);
				ClassInfo classInfo = new ClassInfo();
				classInfo.setClassID(js.getString("classid"));
				classInfo.setClassName(js.getString("classname"));
				listClass.add(classInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("班级数据："+listClass);
		return listClass;
	}

	//返回老师或者家长列表
	@Override
	public List<ClassInfo> TeacherFormatJson(String result) {
		JSONObject json = null;
		JSONArray jArray = null;
		List<ClassInfo> listClass = new ArrayList<ClassInfo>();
		try {
			json = new JSONObject(result);
			jArray = json.getJSONArray("post");
			// The signed-in user's type decides which element of post is read. For "P" it reads
			// teacher entries from teainfor in the second element, and for any other type family
			// entries from faminfor in the first. This needs DSAplication.getUserInfo() and its
			// type to be set.
			if(DSAplication.getUserInfo().getUserType().equals("P")){
				JSONArray ja = ( (JSONObject) jArray.get(1)).getJSONArray("teainfor");
				for(int i = 0 ;i < ja.length() ;i++){
					JSONObject entry = (JSONObject) ja.get(i);
					ClassInfo classInfo = new ClassInfo();
					classInfo.setClassName(entry.getString("teaname"));
					classInfo.setNumber(entry.getString("num"));
					// A full-width colon is appended, so "Math" becomes "Math："; family entries
					// get no subject name.
					classInfo.setSubName(entry.getString("subname")+"：");
					classInfo.setClassID(entry.getString("teaserid"));
					listClass.add(classInfo);
				}
			}else{
				JSONArray ja = ( (JSONObject) jArray.get(0)).getJSONArray("faminfor");
				for(int i = 0 ;i < ja.length() ;i++){
					JSONObject entry = (JSONObject) ja.get(i);
					ClassInfo classInfo = new ClassInfo();
					classInfo.setClassName(entry.getString("famname"));
					classInfo.setNumber(entry.getString("num"));
					classInfo.setClassID(entry.getString("famserid"));
					listClass.add(classInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
		System.out.println("人员数据："+listClass);
		return listClass;
	}

	//封装离线消息
	@Override
	public void getOfflineMessageJson(String result) {
		JSONObject json = null;
		JSONArray jArray = null;
		try {
			json = new JSONObject(result);
			jArray = json.getJSONArray("offlinemsg");
			for(int i = 0 ; i < jArray.length() ; i++){
				JSONObject js = (JSONObject) jArray.get(i);
				// Each message is stored with the sender id trimmed and the last two arguments
				// fixed at "true" and "0". A parse error stops at that entry, and the ones already
				// stored stay stored.
				DSAplication.tcp.keepDb(js.getString("sendID").trim(), 
						js.getString("UserName"), js.getString("DateTime"),
						js.getString("MSG"), "true", "0");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//从Base64字符串转换Bitmap
	@Override
	public Bitmap getBitmapFromByte(String base64Code) {
		// Base64.decode throws IllegalArgumentException on bad input rather than returning null,
		// and decodeByteArray returns null when the bytes are not an image.
		byte[] bytes = Base64.decode(base64Code, Base64.DEFAULT);
		if (bytes != null) {
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} else {
			return null;
		}
	}
	
	//将文件编码成Base64字符串
	@Override
	public String encodeBase64File(String path){
		File file = new File(path); 
		FileInputStream inputFile = null;
		// Stays null when the file is missing, cannot be read, or is too large to load; the
		// OutOfMemoryError case is swallowed without printing anything.
		String str = null;
		try {
			inputFile = new FileInputStream(file);
			// The whole file goes into one array sized from its length, so memory holds the file
			// plus its Base64 text, about a third larger with the line breaks DEFAULT adds.
			byte[] buffer = new byte[(int)file.length()];   
	        inputFile.read(buffer);   
	        inputFile.close();   
	        str = Base64.encodeToString(buffer, Base64.DEFAULT);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			
		}catch (IOException e) {
			e.printStackTrace();
		}  
		
		return str;
	}

	//将Base64字符串解码写入文件
	@Override
	public void decoderBase64File(String base64Code,String targetPath) {   
		// Decoding runs before the try, so invalid Base64 throws IllegalArgumentException to the
		// caller and no file is touched.
		byte[] buffer = Base64.decode(base64Code, Base64.DEFAULT);   
	        FileOutputStream out;
			try {
				// Makes targetPath's folder if missing, then overwrites targetPath. On a write error the
				// stream is left open.
				new File(targetPath).getParentFile().mkdirs();
				out = new FileOutputStream(targetPath);
				out.write(buffer);   
		        out.close();   
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}   catch (IOException e) {
				e.printStackTrace();
			}
			
	      
	    }

	@Override
	public Bitmap getFormatPhoto(String result) {
		JSONObject jo;
		Bitmap bitmap = null;
		try {
			jo = new JSONObject(result);
			
			// Here post must be a JSON object holding a Base64 userphoto string, not the array
			// loginFormatJson reads; a missing key or invalid JSON leaves the result null.
			String userPhoto = jo.getJSONObject("post").getString("userphoto");
			if(userPhoto != null){
				bitmap = getBitmapFromByte(userPhoto);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}
	
	/**
	 * 设置toast信息
	 * @param iconResId
	 * @param tips
	 */
	public static void showTips(int iconResId, String tips,Context context) {
		// On API 14 and above an existing toast is shown again without being cancelled, and below
		// that it is cancelled first. The context is only used when the toast is first made.
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			} else {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText(context, tips,
					Toast.LENGTH_LONG);
		}
		tipsToast.show();
		// The icon and text are set after show, so the first toast shows the text from makeText
		// and later toasts update in place.
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}
}
