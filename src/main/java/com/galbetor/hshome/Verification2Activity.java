/*
 * Logs in with a code sent by SMS. On start a request asks the server for a code for the phone
 * number; the reply is an error code or an encoded code, which is decoded and kept in mVerifyCode.
 * A 60-second countdown then runs, after which tapping the countdown text requests a new code.
 * When the typed code matches, EnterAsync logs in with the phone and the device id. On success it
 * saves the user to SharedPreferences, sets up the shared DSAplication services, opens
 * MainActivity and pops the other screens.
 */
package com.galbetor.hshome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbetor.hshome.info.UserInfo;
import com.galbetor.hshome.utils.CheckerNetWork;
import com.galbetor.hshome.utils.DialogView;
import com.galbetor.hshome.utils.FormatJsonImp;
import com.galbetor.hshome.utils.HttpAsync;
import com.galbetor.hshome.utils.ScreenManager;

import java.io.UnsupportedEncodingException;

public class Verification2Activity extends Activity implements View.OnClickListener {
	private ImageView mBtBack;
	private Button mBtVeri;
	private EditText mVeriEdit;
	private MyDcount countDown;
	private TextView tv;
	/**
	 * Stays null until a code is decoded. Typed text never equals null, so verification fails
	 * until a code has arrived.
	 */
	private String mVerifyCode;
	/**
	 * Set to true only when the countdown ends and cleared when a new code is requested. It stops
	 * repeated requests while a countdown is running.
	 */
	private boolean reVerifyCoede = false;
	private String phone;
	private UserInfo userInfo;
	private Dialog dl;
	private static final int CODELENTH = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verification2);
		ScreenManager.getScreenManager().pushActivity(this);
		phone = getIntent().getStringExtra("phone");

		dl = DialogView.createLoadingDialog(this, "正在发送短信中...",
				R.style.loading_dialog);
		dl.show();
		mBtVeri = (Button) findViewById(R.id.getverification2);
		mBtBack = (ImageView) findViewById(R.id.verificationback2);
		mBtBack.setOnClickListener(this);
		mBtVeri.setOnClickListener(this);
		mVeriEdit = (EditText) findViewById(R.id.verificatione2dit);
		tv = (TextView) findViewById(R.id.countdown);
		tv.setOnClickListener(this);
		// The timer runs for 60000 ms and ticks every 1000 ms. It is started only in the request's
		// onPostExecute, not here.
		countDown = new MyDcount(60000, 1000);
		new getVerificationAsynck().execute();

	}

	@Override
	public void onClick(View v) {
		if (mBtBack == v) {
			finish();
		} else if (mBtVeri == v) {

			String verifyCode = mVeriEdit.getText().toString();

			// A wrong code, including any attempt made before a code has arrived, only shows a tip
			// and keeps the screen open.
			if (verifyCode.equals(mVerifyCode)) {
				dl = DialogView.createLoadingDialog(this, "正在登录中...",
						R.style.loading_dialog);
				dl.show();
				userInfo = new UserInfo();
				// All spaces are removed from the phone number, so "12 345 678" becomes
				// "12345678". This value is also the one saved under TELPHONE after a successful
				// login.
				userInfo.setUserTel(phone.trim().replace(" ", ""));
				new EnterAsync().execute();

			} else {
				FormatJsonImp.showTips(R.drawable.tips_error, "请输入正确的验证码",
						this);
			}

		} else if (tv == v) {

			// Taps on the countdown text do nothing until the timer has finished. Once a new
			// request starts, the text turns grey again.
			if (reVerifyCoede) {
				reVerifyCoede = false;
				tv.setTextColor(getResources().getColor(R.color.gray));
				new getVerificationAsynck().execute();
			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops onTick and onFinish from writing to the views after the
		// screen is gone.
		countDown.cancel();
	}

	class getVerificationAsynck extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// The phone number is appended to the URL as the mobile query parameter.
			return HttpAsync.getResponse(Verification2Activity.this,
					DSAplication.GETSERIFICATION + "?mobile=" + phone);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dl.dismiss();
			if (result != null) {
				// The server replies "1" and "5" close the screen with a tip. Any other non-null
				// reply is treated as an encoded code. A null reply skips all of this.
				if (result.equals("1")) {
					FormatJsonImp.showTips(R.drawable.tips_error, "您的手机号码不存在",
							Verification2Activity.this);
					finish();
				} else if (result.equals("5")) {
					finish();
					FormatJsonImp.showTips(R.drawable.tips_error,
							"您的手机号码获取验证码已超过五次",
							Verification2Activity.this);
				} else {
					// The code arrives Base64-encoded with '=' and 'M' replaced by markers
					try {
						mVerifyCode = new String(Base64.decode(result.replace(
								"Bestsch", "=").replace("!@#123", "M").trim(), Base64.DEFAULT), "utf-8");

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

			}
			// The countdown starts after every reply, including null and the replies that finish
			// the screen. onDestroy cancels it in those cases.
			countDown.start();
		}

	}

	class MyDcount extends CountDownTimer {

		public MyDcount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			reVerifyCoede = true;
			tv.setText("点击此处重新获取验证码");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division turns, for example, 45500 ms left into "(45)".
			tv.setText("(" + millisUntilFinished / 1000 + ")秒后重新获取验证码");
		}
	}

	/**
	 * The device id is sent with the login request in EnterAsync.
	 */
	public String getPhoneDeviceId() {
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	/**
	 * Handles the login reply. "1" closes the screen with a tip, "2" shows a tip and leaves the
	 * screen open for another try, and any other text is parsed as the user's data.
	 */
	class EnterAsync extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dl.dismiss();

			if (result != null) {
				if (result.equals("1")) {
					FormatJsonImp.showTips(R.drawable.tips_error, "手机号不存在，请与管理员联系",
							Verification2Activity.this);

					finish();
				} else if (result.equals("2")) {
					FormatJsonImp.showTips(R.drawable.tips_error, "您的手机号和设备号不相符",
							Verification2Activity.this);

				} else {

					// The parsed result replaces the shared DSAplication.userInfo. A null result
					// means parsing failed, and the user only sees a tip.
					DSAplication.userInfo = FormatJsonImp
							.getFormatJson().loginFormatJson(result);
					if (DSAplication.userInfo != null) {
						System.out.println("json"+DSAplication.userInfo);
						System.out.println("name:"+DSAplication.getUserInfo().getUserName());
						 // commit writes synchronously, so the values are stored before the
						 // services below are set up and before MainActivity starts.
						 SharedPreferences.Editor userInfoEditor = getSharedPreferences(DSAplication.SHAREDFERENCE_NAME,
						 MODE_PRIVATE).edit();
						 userInfoEditor.putString(DSAplication.TELPHONE,
						 userInfo.getUserTel());
						 userInfoEditor.putInt(DSAplication.USERID,
						 DSAplication.userInfo.getUserId());
						 userInfoEditor.putString(DSAplication.USERNAME,
						 DSAplication.userInfo.getUserName());
						 userInfoEditor.putString(DSAplication.USERTYPE,
						 DSAplication.userInfo.getUserType());
						 userInfoEditor.putString(DSAplication.USEREMAIL,
						 DSAplication.userInfo.getUserEmail());
						 userInfoEditor.putString(DSAplication.USERURL,
						 DSAplication.userInfo.getUserUrl());
						 userInfoEditor.putString(DSAplication.USERSERID,
						 DSAplication.userInfo.getUserSerid());
						 userInfoEditor.putString(DSAplication.USERPHOTO,
						 DSAplication.userInfo.getUserPhoto());
						 userInfoEditor.commit();
						
						 // These run only after DSAplication.userInfo is set and the preferences
						 // are committed.
						 DSAplication.tcp.initDate();
						 DSAplication.ved.initDate();
						System.out.println("----"
								+ DSAplication.getUserInfo().getUserUrl());
						// SERVERURL is worked out again by getServer and then passed to
						// initServer.
						DSAplication.SERVERURL=DSAplication.getServer();
						DSAplication
								.initServer(DSAplication.SERVERURL);
						Intent intent = new Intent(Verification2Activity.this,
								MainActivity.class);

						startActivity(intent);
						// Called right after MainActivity is started, so the screens under it are
						// removed from ScreenManager's stack.
						ScreenManager.getScreenManager().popAllActivityExceptOne();

					} else {
						FormatJsonImp.showTips(R.drawable.tips_error, "拉取用户信息出错",
								Verification2Activity.this);
					}
				}
			} else {
				// A null reply shows the shared DSAplication.NETERROR tip, and the screen stays
				// open.
				FormatJsonImp.showTips(R.drawable.tips_error, DSAplication.NETERROR,
						Verification2Activity.this);
			}

		}

		@Override
		protected String doInBackground(Void... arg0) {
			// Runs off the main thread. It uses the userInfo built in onClick, which carries only
			// the cleaned phone number.
			return CheckerNetWork.getCheckerNetWorkIf()
					.loginUserCheckRight(userInfo,"2", getPhoneDeviceId());
		}

	}

}
