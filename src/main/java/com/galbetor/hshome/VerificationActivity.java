/*
 * Lets the user type a mobile number and, if it passes the format and prefix checks, starts
 * Verification2Activity with the number in the "phone" extra; otherwise it shows an error tip.
 * onCreate sends both the back arrow and the button to this activity's onClick, which tells them
 * apart by object identity.
 */
package com.galbetor.hshome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbetor.hshome.utils.FormatJsonImp;
import com.galbetor.hshome.utils.MyDialog;
import com.galbetor.hshome.utils.ScreenManager;

public class VerificationActivity extends Activity implements View.OnClickListener {
	private Button mBtVeri;
	private ImageView mBtBack;
	private EditText mVeriEdit;
	private String phone;
	/**
	 * A number must begin with one of these three-digit prefixes before the next screen opens.
	 */
	private String[] phonePrefixes = { "133", "153", "180", "181", "189", "177" }; // 手机号段数组
	private Dialog builder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verification1);
		ScreenManager.getScreenManager().pushActivity(this);

		mBtVeri = (Button) findViewById(R.id.getverification);
		mBtBack = (ImageView) findViewById(R.id.verificationback);
		mBtBack.setOnClickListener(this);
		mBtVeri.setClickable(false);
		mVeriEdit = (EditText) findViewById(R.id.verificationedit);
		mBtVeri.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (mBtBack == v) {
			finish();
		} else if (mBtVeri == v) {
			phone = mVeriEdit.getText().toString();
			// This check only covers length 11 and a leading "1". For example, "13312345678"
			// passes here and then matches the "133" prefix.
			if (phone != null && phone.length() == 11 && phone.startsWith("1")) {
				for (int i = 0; i < phonePrefixes.length; i++) {
					if (phone.startsWith(phonePrefixes[i])) {
						Intent intent = new Intent(this, Verification2Activity.class);
						intent.putExtra("phone", phone);
						startActivity(intent);
						break;
					}
					// This runs after each prefix that does not match. The tip appears only when
					// "177", the last prefix, also misses, as with "13012345678", because a match
					// breaks out of the loop first.
					if (i == phonePrefixes.length - 1) {
						FormatJsonImp.showTips(R.drawable.tips_error, "当前手机号段不符合", this);
					}
				}
			} else {
				FormatJsonImp.showTips(R.drawable.tips_error, "请输入合格的手机号码", this);
			}
		}
	}

	/**
	 * Shows a dialog the user cannot cancel. Confirming dismisses it and opens
	 * Verification2Activity with the stored phone. The other action dismisses it and finishes this
	 * screen.
	 */
	private void showNoticeDialog(String message, String title) {
		View v = LayoutInflater.from(this).inflate(R.layout.textview, null);
		TextView textView = (TextView) v.findViewById(R.id.textv_content);
		textView.setText(message);

		builder = new MyDialog(this, true, title, v, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				builder.dismiss();
				Intent intent = new Intent(VerificationActivity.this, Verification2Activity.class);
				intent.putExtra("phone", phone);
				startActivity(intent);
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				builder.dismiss();
				finish();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

}
