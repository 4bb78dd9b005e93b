/*
 * Blocking HTTP GET that returns the UTF-8 body of a 200 response. It returns null for any other
 * status, for a body containing an html tag, and for any exception. Because it blocks, Android
 * requires it to run off the main thread.
 */
package com.galbetor.hshome.utils;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * GET请求，返回内容；请求失败、非200或返回网页时返回null
 */
public class HttpAsync {

	public static String getResponse(Context context, String url) {
		String reqResult = null;
		try {
			HttpGet httpRequest = new HttpGet(url);
			HttpParams httpParams = new BasicHttpParams();
			// The socket timeout limits how long the client waits between incoming data, not the
			// whole request.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);//设置连接超时
			HttpConnectionParams.setSoTimeout(httpParams, 10000); //设置请求超时
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			// A fresh client is created for every call, so no connections are shared between
			// calls.
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			System.out.println(httpResponse.getStatusLine().getStatusCode());
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				reqResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				// The body is treated as an error page when it contains the lowercase tag exactly
				// as written. The match is case-sensitive.
				if (reqResult.contains("<html>")) {
					reqResult = null;
				}
			}
			// Shuts down the client's connection manager, which releases the connections this call
			// opened.
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			reqResult = null;
		}
		return reqResult;
	}
}
