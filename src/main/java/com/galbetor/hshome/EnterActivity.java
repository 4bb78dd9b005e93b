/*
 * Runs the start and login screen. It first posts the app version to the update service; if there
 * is no update, it logs in again with the saved phone number, and if no user is saved it sends the
 * user to VerificationActivity. A successful login reply is parsed and saved to the shared
 * preferences, both socket objects are initialised, the server URLs are rebuilt, and MainActivity
 * opens. When the update check or the login fails, a retry button appears. When no network is
 * found, a dialog offers the system settings, and the dialog's buttons act according to
 * dialogType.
 */
package com.galbetor.hshome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galbetor.hshome.info.UserInfo;
import com.galbetor.hshome.utils.CheckerNetWork;
import com.galbetor.hshome.utils.FormatJsonImp;
import com.galbetor.hshome.utils.MyDialog;
import com.galbetor.hshome.utils.UpdateManager;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 登录页面
 * */

public class EnterActivity extends Activity {

	//验证登录信息后登入
	private EditText telphone;
	private Button login_bt,mRegist ;
	/**
	 * lin holds the phone input and loginLoading the spinner; the code shows one and hides the
	 * other while a request is running.
	 */
	private LinearLayout lin,loginLoading;
	private Dialog builder;
	private UserInfo userInfo,user;
	private CheckerNetWork cn;
	private ImageView imgLoading;
	private AnimationDrawable anim;
	private TextView tvNotice;
	/**
	 * dialog区分*/
	private int dialogType;
	/**
	 * Possible values for dialogType, which the positive button in showNoticeDialog checks to
	 * decide what to do.
	 */
	private int updateDialog = 0,faileDialog = 1,netDialog = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter);

		telphone = (EditText)findViewById(R.id.tel);
		login_bt = (Button)findViewById(R.id.loginenter);
		mRegist = (Button)findViewById(R.id.bt_regist);
		lin = (LinearLayout)findViewById(R.id.inputtel);
		loginLoading = (LinearLayout)findViewById(R.id.loginloading);
		//用到的图标
		imgLoading = (ImageView)findViewById(R.id.img_loading);
		anim = (AnimationDrawable) imgLoading.getBackground();  
		tvNotice = (TextView)findViewById(R.id.tv_notice); //网络状态提示

		// Starts in the loading state, because the update check and the automatic login start
		// without any user input.
		lin.setVisibility(View.GONE);
		loginLoading.setVisibility(View.VISIBLE);

		DSAplication.date.setLoginNotice(null);	

		anim.stop(); //在开始的时候停止动画
		// Stopping first makes sure the frame animation restarts from its first frame.
		anim.start(); //开始加载动画

		//检查网络
		if (CheckerNetWork.getCheckerNetWorkIf().getwork(EnterActivity.this) != CheckerNetWork.NONE){
			//检测版本更新
			new Updateasy().execute();
		}else{
			//网络异常
			dialogType = netDialog;
			// Without a network no request is sent; the dialog is set to netDialog, so confirming
			// it opens the system settings.
			showNoticeDialog("网络异常，是否设置网络？", "网络提示");
		}

		// Despite its name, this is the retry button; it appears only after a failure and runs the
		// whole update check and login sequence again.
		mRegist.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				tvNotice.setText("正在重新连接...");
				mRegist.setVisibility(View.GONE);
				new Updateasy().execute();
			}
		});

		// 点击登陆提交个人数据
		login_bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 登录
				if (CheckerNetWork.getCheckerNetWorkIf().getwork(EnterActivity.this) != CheckerNetWork.NONE){
					// Requires at least two characters after trimming; shorter input shows the
					// error tip and sends nothing.
					if (telphone.getText().toString().trim().length() > 1) {
						tvNotice.setText("正在登陆验证");
						loginLoading.setVisibility(View.VISIBLE);
						lin.setVisibility(View.GONE);
						userInfo = new UserInfo();
						userInfo.setUserTel(telphone.getText().toString());
						// The task reads the userInfo field that was just set, so that assignment
						// must happen before execute.
						new EnterAsync().execute();
					} else {
					FormatJsonImp.showTips(R.drawable.tips_error, "手机号码不能为空", EnterActivity.this);
					}
	
				} else {
					//网络异常
					dialogType = netDialog;
					showNoticeDialog("网络异常，是否设置网络？", "网络提示");
				}
			}
	
		});
		
	}

	public String getProvidersName() {
		String ProvidersName = "请插入卡";

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);

		// Reads the subscriber id, which is null when no SIM is available, and then the "请插入卡"
		// label stays.
		String IMSI = telephonyManager.getSubscriberId();

		if (IMSI != null) {
			// Compares only the start of the subscriber id against fixed prefixes to choose a
			// carrier label; any other prefix keeps the default label.
			if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
				ProvidersName = "中国移动";
			} else if (IMSI.startsWith("46001")) {
				ProvidersName = "中国联通";
			} else if (IMSI.startsWith("46003")) {
				ProvidersName = "中国电信";
			}
		}
		return ProvidersName;
	}

	public String getPhoneDeviceId() {
		TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	
	/**
	 * 异步验证登录线程类*/
	class EnterAsync extends AsyncTask<Void , Void , String >{
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);				
			//登录提交的是否成功未提交
			if (result != null){
				// The login check returns "1" or "2" as status codes; any other text is treated as
				// the user JSON.
				if (result.equals("1")){
					//未注册返回的为1
					startActivity(new Intent(EnterActivity.this, VerificationActivity.class));		
					finish();
				}else if(result.equals("2")) {
					tvNotice.setText("您的手机号和设备号不相符");
					// Shows the retry button so the user can start the sequence again.
					mRegist.setVisibility(View.VISIBLE);
				}else{
					//已注册,登陆成功
					//解析返回的json用户数据并存的本地
					DSAplication.userInfo = FormatJsonImp.getFormatJson().loginFormatJson(result);
					// loginFormatJson returning null is handled like "1" below: the user goes to
					// verification.
					if (DSAplication.userInfo != null) {
						System.out.println("json"+DSAplication.userInfo);
						System.out.println("name:"+DSAplication.getUserInfo().getUserName());
						//把登陆成功的数据存起来
						//数据存储本地,在主界面获取
						SharedPreferences.Editor userInfoEditor = getSharedPreferences(DSAplication.SHAREDFERENCE_NAME, Context.MODE_PRIVATE).edit();
						// The phone number comes from the typed or saved input, not from the
						// reply; the remaining values come from the parsed reply.
						userInfoEditor.putString(DSAplication.TELPHONE, userInfo.getUserTel());
						userInfoEditor.putInt(DSAplication.USERID, DSAplication.userInfo.getUserId());
						userInfoEditor.putString(DSAplication.USERNAME, DSAplication.userInfo.getUserName());
						userInfoEditor.putString(DSAplication.USERTYPE, DSAplication.userInfo.getUserType());
						userInfoEditor.putString(DSAplication.USEREMAIL, DSAplication.userInfo.getUserEmail());
						userInfoEditor.putString(DSAplication.USERURL, DSAplication.userInfo.getUserUrl());
						userInfoEditor.putString(DSAplication.USERSERID, DSAplication.userInfo.getUserSerid());
						userInfoEditor.putString(DSAplication.USERPHOTO, DSAplication.userInfo.getUserPhoto());
						// Must commit before getServer below, because getServer reads USERURL from
						// this same preferences file.
						userInfoEditor.commit();
						
						//登陆成功的同时开启两个tcp;音视频,登陆;
						DSAplication.tcp.initDate();
						// Both socket objects are started only after the login data has been
						// saved.
						DSAplication.ved.initDate();
						
							System.out.println("----"+DSAplication.getUserInfo().getUserUrl());
							
							DSAplication.SERVERURL = DSAplication.getServer();
							// Rebuilds all page URLs from the server address that this login just
							// saved.
							DSAplication.initServer(DSAplication.SERVERURL);
							//切换页面
							Intent intent = new Intent(EnterActivity.this,MainActivity.class);
							startActivity(intent);
							finish();
						
					}else{
						startActivity(new Intent(EnterActivity.this, VerificationActivity.class));
						finish();
					}
				}
			}else{
				//网络异常，登录失败
				tvNotice.setText("网络异常");
				// A null result means the request itself failed, so the network error text is
				// shown along with the retry button.
				mRegist.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// Runs on a worker thread. It sends the phone number from userInfo, the literal "2"
			// and the device id, and returns the raw reply text, or null.
			return CheckerNetWork.getCheckerNetWorkIf().loginUserCheckRight(userInfo, "2",getPhoneDeviceId());
		}
	}
	


	
	// 点击返回,退出登陆监听
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) { 
				// Ends the whole process instead of just leaving this activity, so the static
				// state in DSAplication is lost as well.
				android.os.Process.killProcess(android.os.Process.myPid()); //获取PID 
				
				return false;
			}
			return super.onKeyDown(keyCode, event);
		}

		/**
		 * Builds a dialog the user cannot cancel. Its confirm action depends on dialogType; its
		 * cancel button finishes the activity in every case.
		 */
		private void showNoticeDialog(String message,String title) {
			View v = LayoutInflater.from(EnterActivity.this).inflate(R.layout.textview, null);
			TextView textView = (TextView)v.findViewById(R.id.textv_content);
			textView.setText(message);
			builder = new MyDialog(EnterActivity.this, true, title, v,
					new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							builder.dismiss();
							//检测版本更新
							if (dialogType == updateDialog) {
								// updateDialog: hands the download over to UpdateManager.
								UpdateManager up = new UpdateManager(EnterActivity.this);
								up.checkUpdateInfo();	
							} else if (dialogType == faileDialog) {
								//检测失败点确定检测版本更新
								new Updateasy().execute();
							}else if (dialogType == netDialog) {
								//网络提示点确定跳转到网络设置
								Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
								// netDialog: opens the system settings, and the dialog stays
								// dismissed.
								startActivity(intent);
							}	
						}
					}, new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							builder.dismiss();
							// Both branches call finish, so cancelling has the same effect
							// whatever the dialog type.
							if (dialogType == updateDialog) {
								//点取消
								finish();
							} else {
								finish();
								
							}
						}
					});
					// Not cancelable, so the back key cannot close it; the user has to pick one of
					// the two buttons.
					builder.setCancelable(false);
					builder.show();
					
							
		}
		
		public String  httpUpdate(){
			
			// The request body carries the current versionName from getVersion and the fixed type
			// "home".
			String strXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<rss version=\"2.0\">" + "<code>"
					+ getVersion() + "</code>" + "<type>home</type>"
					+ "</rss>";
			
			   //把xml作为字符串参数传进去，设置编码和交互。新建一个httpclient对象 post传输
			
			
			 HttpPost httpRequest = new HttpPost("http://update.portal.example/webapp/apps/AppUpdate.ashx");
			
			StringEntity xmlse;
			try {
				// This constructor can throw UnsupportedEncodingException; if it does, the request
				// is sent without a body.
				xmlse = new StringEntity(strXml, "UTF-8");
				xmlse.setContentType("text/xml");
				httpRequest.setEntity(xmlse);
				httpRequest.setHeader("Content-Type", "application/soap+xml;charset=UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			HttpClient httpclient = new DefaultHttpClient();
	
			String reqResult = null;
			try {
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				Log.d("best", "网关："+httpResponse.getStatusLine().getStatusCode());
				// Any status other than 200 leaves reqResult null, which onPostExecute handles as
				// a connection failure.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					reqResult = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
					// A reply that contains an HTML page is treated as a failure instead of a
					// version answer.
					if (reqResult.contains("<html>")) {
						reqResult = null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				reqResult = null;
			}
			// Shuts the client down on every path, including after an exception.
			httpclient.getConnectionManager().shutdown();
			return reqResult;
		}
	/**
	 * 验证版本更新 */	
	class Updateasy extends AsyncTask<Void, Void, String>{

		/**
		 * A reply of "false" means no update is available; any other non-null text counts as an
		 * update and shows the update dialog.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d("best", "result:"+result);
			System.out.println("------3------");
			if (result != null) {
				if (result.equals("false")) {
					// An empty saved user name means no successful login has been saved yet, so
					// the user goes to verification.
					if (DSAplication.getUserInfo().getUserName().equals("")) {
						startActivity(new Intent(EnterActivity.this, VerificationActivity.class));
						finish();
					} else {
						lin.setVisibility(View.GONE);
						loginLoading.setVisibility(View.VISIBLE);
						cn = new CheckerNetWork();					
						userInfo = new UserInfo();
						// The automatic login reuses the phone number saved by the last successful
						// login.
						userInfo.setUserTel(DSAplication.getUserInfo().getUserTel());
						new EnterAsync().execute();
					}
				} else {
					//检测有更新
					dialogType = updateDialog;
					showNoticeDialog("有新的版本，建议更新！", "软件更新");
				}
			} else {
				//检测服务器失败网络错误
				tvNotice.setText("连接服务器失败,请重新连接...");
				// null covers non-200 responses, HTML replies and exceptions from httpUpdate.
				mRegist.setVisibility(View.VISIBLE);

			}
		}
	
	/**
	 * Runs the blocking HTTP call on the worker thread; onPostExecute then handles the result on
	 * the UI thread.
	 */
	@Override
		protected String doInBackground(Void... arg0) {

			System.out.println("------2------");
			
			return httpUpdate();
		}
	}


		/**
		 * When the user returns to this activity, the whole update check and login sequence runs
		 * again with the saved phone number.
		 */
		@Override
		protected void onRestart() {
			super.onRestart();
			tvNotice.setText("正在重连中...");
			userInfo = new UserInfo();
			userInfo.setUserTel(DSAplication.getUserInfo().getUserTel());
			new Updateasy().execute();
		}
		
	
	
	/**
	 * 获取当前应用程序版本号
	 * */
	public String getVersion(){
		String version;
		try {
			PackageManager pm = EnterActivity.this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(EnterActivity.this.getPackageName(),0);
			version = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			// If the package lookup fails, "1.0" is reported, and the update check compares
			// against that value.
			version = "1.0";		
		}
		return version;	
	}
	
	
}
