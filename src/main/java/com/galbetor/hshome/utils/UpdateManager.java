/*
 * Checks for and installs app updates. checkUpdateInfo posts the installed version name in a small
 * XML body from a background task. A null reply shows a connection error tip, "false" shows an
 * up-to-date tip, and any other text is taken as the package URL. A plain thread downloads that
 * URL into a fixed external-storage file while a non-cancelable dialog shows progress. The thread
 * reports progress, completion or failure to a main-thread Handler. The Handler updates the bar,
 * dismisses the dialog, and then either hands the file to the system installer or shows an error
 * tip.
 */
package com.galbetor.hshome.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.galbetor.hshome.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 版本更新：向更新服务器提交当前版本号，有新版本时下载安装包并交给系统安装
 */
public class UpdateManager {
	private static final String UPDATEURL = "http://update.portal.example/webapp/apps/AppUpdate.ashx";
	/**
	 * Message codes sent from the download thread to mHandler.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_FAIL = 3;

	private Context mContext;
	private Dialog downloadDialog;
	private ProgressBar mProgress;
	private String saveFileName;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs UpdateManager, so
	 * construct it on the main thread. The download thread only sends messages here and never
	 * touches views itself.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				// arg1 holds the whole percentage, from 0 to 100, computed in downloadApk.
				mProgress.setProgress(msg.arg1);
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				// The dialog is dismissed before installApk starts the installer screen.
				installApk();
				break;
			case DOWN_FAIL:
				downloadDialog.dismiss();
				FormatJsonImp.showTips(R.drawable.tips_error, "下载更新失败", mContext);
				break;
			}
		};
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 检查更新：返回"false"为已是最新版本，否则返回的是新版本安装包的地址
	 */
	public void checkUpdateInfo() {
		// httpUpdate runs on a background thread, and onPostExecute runs back on the main thread,
		// where the tips and the dialog can be shown.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return httpUpdate();
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					FormatJsonImp.showTips(R.drawable.tips_error, "连接服务器失败", mContext);
				} else if (result.trim().equals("false")) {
					FormatJsonImp.showTips(R.drawable.tips_smile, "当前已是最新版本", mContext);
				} else {
					showDownloadDialog(result.trim());
				}
			}
		}.execute();
	}

	private String httpUpdate() {
		// The body is an rss root whose code element holds the version name and whose type element
		// is fixed to home.
		String strXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<rss version=\"2.0\">" + "<code>"
				+ getVersion() + "</code>" + "<type>home</type>"
				+ "</rss>";
		HttpPost httpRequest = new HttpPost(UPDATEURL);
		String reqResult = null;
		try {
			StringEntity xmlse = new StringEntity(strXml, "UTF-8");
			xmlse.setContentType("text/xml");
			httpRequest.setEntity(xmlse);
			httpRequest.setHeader("Content-Type", "application/soap+xml;charset=UTF-8");
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				reqResult = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
				// As in HttpAsync, a reply containing the lowercase html tag counts as no answer.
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
	 * Returns the installed versionName, or "1.0" if the package lookup fails.
	 */
	private String getVersion() {
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			return pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "1.0";
		}
	}

	/**
	 * 显示下载进度并开始下载
	 */
	private void showDownloadDialog(final String apkUrl) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		downloadDialog = new Dialog(mContext);
		downloadDialog.setTitle("软件版本更新");
		downloadDialog.setContentView(v);
		// The back key cannot close the dialog, so it stays up until the Handler dismisses it.
		downloadDialog.setCancelable(false);
		downloadDialog.show();
		// The path is set before the thread starts, so downloadApk and installApk use the same
		// file. Each download overwrites it.
		saveFileName = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/android/data/com.galbetor.hshome/hshome.apk";
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadApk(apkUrl);
			}
		}).start();
	}

	private void downloadApk(String apkUrl) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(new HttpGet(apkUrl));
			// A non-200 status fails at once, before any file is created.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				mHandler.sendEmptyMessage(DOWN_FAIL);
				return;
			}
			HttpEntity entity = httpResponse.getEntity();
			// getContentLength returns a negative value when the size is unknown. No progress is
			// sent then, and the bar stays where it is until the download ends.
			long length = entity.getContentLength();
			File apkFile = new File(saveFileName);
			// Creates the missing parent directories. The return value is ignored, and a failure
			// shows up when the FileOutputStream opens.
			apkFile.getParentFile().mkdirs();
			InputStream is = entity.getContent();
			FileOutputStream fos = new FileOutputStream(apkFile);
			long count = 0;
			int progress = 0;
			byte buf[] = new byte[1024];
			int numread;
			while ((numread = is.read(buf)) > 0) {
				fos.write(buf, 0, numread);
				count += numread;
				// 百分比变化时才更新进度条
				if (length > 0 && (int) (count * 100 / length) != progress) {
					progress = (int) (count * 100 / length);
					mHandler.sendMessage(mHandler.obtainMessage(DOWN_UPDATE, progress, 0));
				}
			}
			fos.close();
			is.close();
			// Completion is reported only after both streams are closed.
			mHandler.sendEmptyMessage(DOWN_OVER);
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(DOWN_FAIL);
		}
	}

	/**
	 * 交给系统安装下载好的安装包
	 */
	private void installApk() {
		File apkfile = new File(saveFileName);
		// A missing file ends here quietly, with no tip.
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		// NEW_TASK is required when mContext is not an Activity, for example an application
		// context.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
