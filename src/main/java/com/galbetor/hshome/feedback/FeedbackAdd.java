/*
 * Shows the add-feedback web form in a WebView, loading ADDFEEDBACKURL with the user id and the
 * user's serid as query parameters. Links stay in the same WebView, and a loading dialog covers
 * each page load. The close image finishes the activity, and the back key steps back through web
 * history before closing.
 */
package com.galbetor.hshome.feedback;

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

public class FeedbackAdd extends Activity {
	private ImageView img_pav_apply;
	private WebView web_ap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_add);
		web_ap = (WebView) findViewById(R.id.webaddfeed);
		img_pav_apply = (ImageView) findViewById(R.id.addfeedback);
		web_ap.getSettings().setJavaScriptEnabled(true);
		System.out.println(DSAplication.ADDSCHNOTICEURL + "?id="
				+ DSAplication.getUserInfo().getUserId() + "&schid="
				+ DSAplication.getUserInfo().getUserSerid());

		web_ap.loadUrl(DSAplication.ADDFEEDBACKURL + "?id="
				+ DSAplication.getUserInfo().getUserId() + "&schid="
				+ DSAplication.getUserInfo().getUserSerid());
		img_pav_apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		web_ap.setWebViewClient(new WebViewClient() {
			// One dialog, created with the client and shown and dismissed for every page load.
			Dialog dl = DialogView.createLoadingDialog(FeedbackAdd.this,
					"数据载入中...", R.style.loading_dialog);

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading here keeps every followed link inside this WebView.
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
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				dl.dismiss();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		// Back steps through web history first and finishes the activity only when there is none;
		// other keys return false so the system handles them.
		if (keyCode == KeyEvent.KEYCODE_BACK && web_ap.canGoBack()) {
			web_ap.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !web_ap.canGoBack()) {
			finish();
			return true;
		}
		return false;

	}

}
