/*
 * Shows the current user's feedback page in a WebView and copies each page title into the header
 * text. The start URL is built once in onCreate from DSAplication.FEEDBACKURL and the user id. The
 * back image compares the current page with that URL to choose between leaving the screen and
 * going back a page. Links load inside the same WebView, a loading dialog covers each page from
 * start to finish or error, and the add image opens FeedbackAdd.
 */
package com.galbetor.hshome.feedback;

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

public class FeedbackActivity extends Activity implements View.OnClickListener {
	private ImageView back_pavilion, apply_pavilion;
	private WebView web_pav;
	private TextView tv_title;
	/**
	 * Start URL; onClick treats reaching it as the root of the web history.
	 */
	private String url = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		web_pav = (WebView) this.findViewById(R.id.webfeedback);
		tv_title = (TextView) this.findViewById(R.id.feedtitle);
		url = DSAplication.FEEDBACKURL + "?id="
				+ DSAplication.getUserInfo().getUserId();
		System.out.println(url);
		back_pavilion = (ImageView) findViewById(R.id.feedback);
		apply_pavilion = (ImageView) findViewById(R.id.addfeed);
		back_pavilion.setOnClickListener(this);
		apply_pavilion.setOnClickListener(this);
		web_pav.getSettings().setJavaScriptEnabled(true);
		web_pav.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				tv_title.setText(title);
			}

		});
		web_pav.loadUrl(url);
		web_pav.setWebViewClient(new WebViewClient() {
			// One dialog, created with the client and reused for every page load.
			Dialog dl = DialogView.createLoadingDialog(FeedbackActivity.this,
					"数据载入中...", R.style.loading_dialog);

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps navigation inside this WebView
				// instead of passing it to another app.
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
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				dl.dismiss();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		// Back walks the web history first and closes the activity only when there is none; other
		// keys return false so the system handles them.
		if (keyCode == KeyEvent.KEYCODE_BACK && web_pav.canGoBack()) {
			web_pav.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !web_pav.canGoBack()) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v == back_pavilion) {
			System.out.println(web_pav.getUrl());
			// After one followed link getUrl differs from url, so the page goes back; on the start
			// page the activity finishes.
			if (web_pav.getUrl().equals(url)) {
				finish();
			} else {
				web_pav.goBack();
			}
		} else if (v == apply_pavilion) {
			Intent intent = new Intent(FeedbackActivity.this, FeedbackAdd.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

}
