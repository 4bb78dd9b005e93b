/*
 * Shows the school-notice web page in a WebView. The page is loaded from DSAplication.SCHNOTICEURL
 * with the current user's id appended as "?id=". The page title is copied into the title TextView,
 * and a loading dialog covers each page load from start until it finishes or fails. Both the
 * hardware back key and the back image step back through WebView history before closing the
 * activity. The add image opens SchnoticeAdd.
 */
package com.galbetor.hshome.schoolnotice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbetor.hshome.DSAplication;
import com.galbetor.hshome.R;
import com.galbetor.hshome.utils.DialogView;

public class SchnoticeActivity extends Activity implements View.OnClickListener{
	private ImageView back_pavilion;
	private ImageView apply_pavilion;
	private WebView web_pav;
	/**
	 * Holds the start-page address built in onCreate; onClick compares the current page against it
	 * to decide whether to close or go back.
	 */
	private String url;
	private TextView tv_title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schnotice);
		url = null;
		web_pav = (WebView) findViewById(R.id.webpav);//声明WebView控件
		tv_title = (TextView) findViewById(R.id.title);
		//获取需要访问的URL
		url = DSAplication.SCHNOTICEURL+"?id="+DSAplication.getUserInfo().getUserId();
		System.out.println(url);
		back_pavilion = (ImageView) findViewById(R.id.pavilionback);
		apply_pavilion = (ImageView) findViewById(R.id.pavilionappaly);
		//设置、添加按钮是否可见，只有老师有权限
		if (DSAplication.getUserInfo().getUserType().equals("T")) {
			// For any other user type the button keeps the visibility set in the layout, though
			// its click listener is still attached below.
			apply_pavilion.setVisibility(View.VISIBLE);
		}
		back_pavilion.setOnClickListener(this);
		apply_pavilion.setOnClickListener(this);
		
		//让WebView支持可以执行JavaScript脚本
		web_pav.getSettings().setJavaScriptEnabled(true);
		// The chrome client pushes each page's title into tv_title, so the header follows in-page
		// navigation.
		web_pav.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				tv_title.setText(title);
			}
		});
		//让WebView显示指定的URL
		web_pav.loadUrl(url);
		//解决点击链接使用系统浏览器打开的问题
		web_pav.setWebViewClient(new WebViewClient(){
			 // One dialog is created with the client and reused: it is shown on every page start
			 // and dismissed on finish or error.
			 Dialog dl = DialogView.createLoadingDialog(SchnoticeActivity.this, "数据载入中...", R.style.loading_dialog);
			 // Loading the link in this same WebView and returning true keeps navigation in the
			 // app; the url parameter shadows the field, so the field still holds the start page.
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {  
				  // 浏览网页时点击链接仍然让当前WebView跳转到链接页面  
				  web_pav.loadUrl(url);  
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
		// Only the back key is consumed; any other key returns false without reaching super.
		boolean processed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && web_pav.canGoBack()){
        	//如果WebView可以回退，执行回退操作
        	web_pav.goBack();
        	processed = true;
        }else if (keyCode == KeyEvent.KEYCODE_BACK&&!web_pav.canGoBack()){
        	finish();
        	processed = true;
        }
        return processed;
	}
	@Override
	public void onClick(View v) {
		if (v == back_pavilion) {
			//如果是首页直接退出，不是首页退回到前一个页面
			System.out.println(web_pav.getUrl());
			// This is an exact string match, so with a start of "...?id=5" any followed link makes
			// the two differ and the WebView goes back instead of finishing.
			if (web_pav.getUrl().equals(url)) {
				finish();
			}else{
				web_pav.goBack();
			}
		}else if(v == apply_pavilion){
			// This activity is not finished, so returning from SchnoticeAdd shows the same page
			// without a reload, because onRestart only calls super.
			Intent intent = new Intent(this, SchnoticeAdd.class);
			startActivity(intent);
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
}
