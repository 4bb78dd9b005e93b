/*
 * Reports the device's current connection type and posts small XML documents to server URLs held
 * on DSAplication, returning each response body as a string. Each request method builds its XML by
 * string concatenation, wraps it in a UTF-8 entity, sends it through a new HTTP client with its
 * own timeouts, and shuts that client down after reading the reply. A null result covers every
 * failure: a status other than 200, a body that looks like an HTML page, or any exception while
 * sending or reading. Callers get one shared instance through the static accessor, which creates
 * it on first use.
 */
package com.galbetor.hshome.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.galbetor.hshome.DSAplication;
import com.galbetor.hshome.info.UserInfo;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class CheckerNetWork implements CheckerNetWorkIf{
	/**
	 * Return codes of getwork: NONE when neither Wi-Fi nor mobile is connected or connecting,
	 * MOBLE for mobile, WIFI for Wi-Fi.
	 */
	public static final int NONE = 1;//没有网络 
	public static final int MOBLE = 2;//移动网络 
	public static final int WIFI = 3;//无线网络
	/**
	 * Shared instance handed out by getCheckerNetWorkIf; it is public, so other code can also
	 * replace it.
	 */
	public static CheckerNetWorkIf checkerNetWorkIf = null;
	
	/**
	 * Returns the shared instance, creating a CheckerNetWork on the first call and the same object
	 * afterwards.
	 */
	public static CheckerNetWorkIf getCheckerNetWorkIf(){
		if(checkerNetWorkIf == null){
			checkerNetWorkIf = new CheckerNetWork();
		}
		return checkerNetWorkIf;
	}
	
	/**
	 * Wi-Fi is checked first and mobile only when Wi-Fi is neither connected nor connecting, so
	 * with both up the result is WIFI, and a connecting network counts the same as a connected
	 * one.
	 */
	@Override
	public int getwork(Context context) {
		int stateCode = NONE;
		//调用系统服务获取网络连接管理者  
		ConnectivityManager cm = (ConnectivityManager)  
		context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		// Wifi  
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null NetworkInfo for that type gives a null state, which matches neither test and
		// leaves the current result in place.
		NetworkInfo.State state = info == null ? null : info.getState();  
		if(state == NetworkInfo.State.CONNECTED || state ==NetworkInfo.State.CONNECTING){  
			stateCode = WIFI;//判断是否正在使用WIFI网络  
		}else{
			// 3G 
			info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			state = info == null ? null : info.getState();
			if(state == NetworkInfo.State.CONNECTED || state ==NetworkInfo.State.CONNECTING){
				stateCode = MOBLE;//判断是否正在使用3G网络  
			}
		}
		return stateCode;  
	}

	/**
	 * Posts the user's phone number, the given type and the device id to the login URL, and
	 * returns the raw response body or null.
	 */
	@Override
	public String loginUserCheckRight(UserInfo userInfo, String type,
			String deviceid) {
		//创建xml表单
		String requestUserStr = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel><slogan>"
				+ userInfo.getUserTel()
				+ "</slogan><type>"
				+ type
				+ "</type><deviceid>"
				+ deviceid
				+"</deviceid></channel></rss>");
		//发送http请求
		HttpPost httpRequest = new HttpPost(DSAplication.LOGINUSERURL);
		try {
			StringEntity xmlse = new StringEntity(requestUserStr, "UTF-8");//表单转码
			xmlse.setContentType("text/xml");
			// The Content-Type header set next is the one sent; the client adds the entity's
			// text/xml type only when no such header is present.
			httpRequest.setEntity(xmlse);
			//设置头信息
			httpRequest.setHeader("Content-Type", "application/soap+xml;charset=UTF-8");
		} catch (UnsupportedEncodingException e1) {
			// UTF-8 is always supported, so this catch is not expected to run; if it did, the
			// request would go out with no body.
			e1.printStackTrace();
		}
		// Stays null unless a 200 response is read and kept.
		String reqResult = null;
		try {
			HttpParams httpParams = new BasicHttpParams();
			// Timeouts are in milliseconds: 5 s to open the connection and 10 s of socket
			// inactivity while waiting for data.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);//设置连接超时
			HttpConnectionParams.setSoTimeout(httpParams, 10000); //设置请求超时
			//建立连接
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpResponse httpResponse = httpclient.execute(httpRequest);//开始执行请求
			System.out.println(httpResponse.getStatusLine().getStatusCode());
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){//请求成功
				reqResult = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");//接受返回内容
				System.out.println(reqResult);
				// This is a substring test, so any body that contains <html> anywhere is treated
				// as a server error page and turned into null.
				if (reqResult.contains("<html>")) {//服务器返回异常状态
					reqResult = null;
				}
			}
			// Each call builds its own client, and shutting its connection manager down releases
			// that connection.
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including timeouts and I/O errors, lands here and the method returns
			// null.
			reqResult = null;
		}		
		return reqResult;
	}

	/**
	 * Posts only the user id to the photo URL and follows the same timeout and null-on-failure
	 * rules as the login request.
	 */
	@Override
	public String getUserPhoto(String userId) {
		String requestUserStr = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel><uid>"
				+ userId
				+ "</uid></channel></rss>");
		System.out.println(requestUserStr);
		System.out.println(DSAplication.GETPHOTOURL);
		HttpPost httpRequest = new HttpPost(DSAplication.GETPHOTOURL);
		try {
			StringEntity xmlse = new StringEntity(requestUserStr, "UTF-8");
			xmlse.setContentType("text/xml");
			httpRequest.setEntity(xmlse);
			httpRequest.setHeader("Content-Type", "application/soap+xml;charset=UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String reqResult = null;
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);//设置连接超时
			HttpConnectionParams.setSoTimeout(httpParams, 10000); //设置请求超时
			
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			System.out.println(httpResponse.getStatusLine().getStatusCode());
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				reqResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				if (reqResult.contains("<html>")) {
					reqResult = null;
				}
			}
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			reqResult = null;
		}		
		return reqResult;
	}

	/**
	 * The body carries the userInfo argument's id, and type picks the query string. CLASSTYPE
	 * gives type=1 with the signed-in user's id. PERSONTYPE gives type=2 with classId then user
	 * id, and OFFLINEYPE gives type=3 with user id then classId. For example, classId "7" and user
	 * id 12 give "?type=2&uid=7-12" and "?type=3&uid=12-7". The URL ids come from
	 * DSAplication.getUserInfo(), not from the argument.
	 */
	@Override
	public String interactionCheck(UserInfo userInfo,String type,String classId) {
		String requestUserStr = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel><slogan>"
				+ userInfo.getUserId()
				+ "</slogan></channel></rss>");
		System.out.println(requestUserStr);
		System.out.println(DSAplication.INTERACTIONURL+"?type=1&uid="+DSAplication.getUserInfo().getUserId());
		HttpPost httpRequest = null;
		// type is the object equals is called on, so a null type throws here.
		if(type.equals(DSAplication.CLASSTYPE)){
			httpRequest = new HttpPost(DSAplication.INTERACTIONURL+
					"?type=1&uid="+DSAplication.getUserInfo().getUserId());
		}else if(type.equals(DSAplication.PERSONTYPE)){
			httpRequest = new HttpPost(DSAplication.INTERACTIONURL+
					"?type=2&uid="+classId+"-"+DSAplication.getUserInfo().getUserId());
			System.out.println(DSAplication.INTERACTIONURL+
					"?type=2&uid="+classId+"-"+DSAplication.getUserInfo().getUserId());
		}else if(type.equals(DSAplication.OFFLINEYPE)){
			httpRequest = new HttpPost(DSAplication.INTERACTIONURL+
					"?type=3&uid="+DSAplication.getUserInfo().getUserId()+"-"+classId);
			System.out.println(DSAplication.INTERACTIONURL+
					"?type=3&uid="+DSAplication.getUserInfo().getUserId()+"-"+classId);
		}
		
		try {
			StringEntity xmlse = new StringEntity(requestUserStr, "UTF-8");
			xmlse.setContentType("text/xml");
			httpRequest.setEntity(xmlse);
			httpRequest.setHeader("Content-Type", "application/soap+xml;charset=UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String reqResult = null;
		try {
			HttpParams httpParams = new BasicHttpParams();
			// The connect timeout here is 10 s, twice the 5 s the other requests use.
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);//设置连接超时
			HttpConnectionParams.setSoTimeout(httpParams, 10000); //设置请求超时
			
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			System.out.println(httpResponse.getStatusLine().getStatusCode());
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				reqResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				if (reqResult.contains("<html>")) {
					reqResult = null;
				}
			}
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			reqResult = null;
		}		
		return reqResult;
	}

	/**
	 * Sex is always sent as 0 and usertype as T. The other fields are sent as stored, escaped for
	 * XML, so a null value goes out as the text "null".
	 */
	@Override
	public String uploadDate(UserInfo userInfo) {
		// The user id and photo string are concatenated without htmlEncode; only email, tel and
		// name pass through it.
		String requestUserStr = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel><userid>"
				+ userInfo.getUserId()
				+ "</userid><email>"
				+ TextUtils.htmlEncode("" + userInfo.getUserEmail())
				+ "</email><tel>"
				+ TextUtils.htmlEncode("" + userInfo.getUserTel())
				+"</tel><name>"
				+TextUtils.htmlEncode("" + userInfo.getUserName())
				+"</name><sex>0</sex><photo>"
				+userInfo.getUserPhoto()
				+"</photo><usertype>T</usertype></channel></rss>");
		System.out.println(requestUserStr);
		HttpPost httpRequest = new HttpPost(DSAplication.EDITDATAURL);
		System.out.println(DSAplication.EDITDATAURL);
		try {
			StringEntity xmlse = new StringEntity(requestUserStr, "UTF-8");
			xmlse.setContentType("text/xml");
			httpRequest.setEntity(xmlse);
			httpRequest.setHeader("Content-Type", "application/soap+xml;charset=UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String reqResult = null;
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);//设置连接超时
			HttpConnectionParams.setSoTimeout(httpParams, 10000); //设置请求超时
			
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			System.out.println(httpResponse.getStatusLine().getStatusCode());
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				reqResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				
				// Unlike the other requests, only a body that starts with <html> is discarded; one
				// with <html> further in is returned as it is.
				if (reqResult.startsWith("<html>")) {
					reqResult = null;
				}
			}
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			reqResult = null;
		}		
		return reqResult;
	}

}
