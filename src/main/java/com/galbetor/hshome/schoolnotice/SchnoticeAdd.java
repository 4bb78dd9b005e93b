/*
 * Shows the notice-adding web page in its own WebView, loaded from DSAplication.ADDSCHNOTICEURL
 * with the current user id appended as "?id=". Links stay inside the WebView, and a loading dialog
 * is shown on each page start and dismissed on finish or error. The back image closes the activity
 * at once, while the hardware back key first walks back through the WebView history.
 */
package com.galbetor.hshome.schoolnotice;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.galbetor.hshome.DSAplication;
import com.galbetor.hshome.R;
import com.galbetor.hshome.utils.DialogView;

public class SchnoticeAdd extends Activity{
	private WebView web_ap;
	private ImageView img_pav_apply;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schnotice_add);
		web_ap = (WebView) findViewById(R.id.webpavapply);
		img_pav_apply = (ImageView) findViewById(R.id.apback);
		// JavaScript is enabled before the page loads so the form page's scripts run.
		web_ap.getSettings().setJavaScriptEnabled(true);
		System.out.println(DSAplication.ADDSCHNOTICEURL+"?id="+DSAplication.getUserInfo().getUserId());
		web_ap.loadUrl(DSAplication.ADDSCHNOTICEURL+"?id="+DSAplication.getUserInfo().getUserId());
		// Unlike the hardware back key, this button finishes immediately, whatever history the
		// WebView holds.
		img_pav_apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//解决点击链接使用系统浏览器打开的问题
		web_ap.setWebViewClient(new WebViewClient(){
			// A single dialog per client is shared by all page loads, so overlapping start events
			// reuse the same dialog.
			Dialog dl = DialogView.createLoadingDialog(SchnoticeAdd.this, "数据载入中...", R.style.loading_dialog);
			 // Returning true after loading the link here keeps it out of any external browser.
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {  
				  // 浏览网页时点击链接仍然让当前WebView跳转到链接页面  
				 web_ap.loadUrl(url);  
				  return true;
			 } 
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				dl.show();
			}
			@Override
			public void onPageFinished(WebView view, String url) { 
				super.onPageFinished(view, url);
				dl.dismiss();
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				dl.dismiss();
			}
		});
	}
	/**
	 * 
	 * 重写onkeydown方法，实现当页面有前进页面时返回键让网页回退。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key returns true; if the WebView has no history, back finishes the
		// activity.
		boolean processed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && web_ap.canGoBack()){
        	//如果WebView可以回退，执行回退操作
        	web_ap.goBack();
        	processed = true;
        }else if (keyCode == KeyEvent.KEYCODE_BACK&&!web_ap.canGoBack()){
        	finish();
        	processed = true;
        }
        return processed;
	}
}
