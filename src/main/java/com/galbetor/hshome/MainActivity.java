/*
 * The home screen shown after login. onCreate registers the screen with ScreenManager, creates
 * per-user folders on external storage, and points DSAplication.dbInfo at a per-user chat database
 * before asking dbHepler to create the main list. It then builds a title popup, the avatar and
 * name header, and a three-cell grid whose cells open other screens by label. A broadcast receiver
 * runs only between onResume and onPause and can show a blocking logout dialog or close the
 * screen. onRestart re-reads the shared DSAplication state so that profile edits and login notices
 * made elsewhere appear here.
 */
package com.galbetor.hshome;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galbetor.hshome.chat.ScrollViewMenuActivity;
import com.galbetor.hshome.db.DBinfo;
import com.galbetor.hshome.feedback.FeedbackActivity;
import com.galbetor.hshome.info.UserInfo;
import com.galbetor.hshome.pop.ActionItem;
import com.galbetor.hshome.pop.TitlePopup;
import com.galbetor.hshome.schoolnotice.SchnoticeActivity;
import com.galbetor.hshome.utils.CircleImageView;
import com.galbetor.hshome.utils.FormatJsonImp;
import com.galbetor.hshome.utils.MyDialog;
import com.galbetor.hshome.utils.ScreenManager;
import com.galbetor.hshome.utils.UpdateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

	private GridView grid;
	/**
	 * textIds and imgIds are parallel: index i gives one grid cell. onItemClick matches cells by
	 * this exact label text, so a renamed label must also be renamed there.
	 */
	private String textIds[] = { "家校互动",  "学校公告", "意见反馈" };
	private int imgIds[] = { R.drawable.applyaticles, R.drawable.notice,
			R.drawable.leave };
	/**
	 * Filled by getDate and read by onItemClick by position. The positions line up because the
	 * grid adapter is built from this same list.
	 */
	private List<Map<String, Object>> list;
	private Map<String, Object> map;
	private TextView text_username;
	private ImageView img_popu;
	private TitlePopup titlePopup;
	private String userPhoto;

	private CircleImageView img_tx;
	private UserInfo userInfo;

	/**
	 * Holds the dialog built by showTextView. Its button listeners dismiss it through this field,
	 * so it is assigned before any button can be pressed.
	 */
	private Dialog myDialog;
	/** Held by this app alone (signature), so only it can send checkeAction to the receiver. */
	private static final String CHECKE_PERMISSION = "com.galbetor.hshome.permission.CHECKE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Pushed onto ScreenManager's stack. Verification2Activity calls popAllActivityExceptOne
		// right after starting this screen.
		ScreenManager.getScreenManager().pushActivity(this);
		// Needs DSAplication.getUserInfo() to be non-null, as do the next lines. Login sets it
		// before this screen starts.
		createFile();
		// The database name is "chat_" plus the user id, so user 42 gets "chat_42". It is assigned
		// before creatMainList runs and before chatTable() is logged.
		DSAplication.dbInfo = new DBinfo("chat_" + DSAplication.getUserInfo().getUserId());
		
		DSAplication.dbHepler.creatMainList();
		
		Log.d("img", DSAplication.dbInfo.chatTable());

		grid = (GridView) findViewById(R.id.gridview);
		img_tx = (CircleImageView) findViewById(R.id.usertx);
		img_popu = (ImageView) findViewById(R.id.pupo);

		// This listener refers to titlePopup before the popup is built below. That works because
		// the click can only come after onCreate has finished.
		img_popu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				titlePopup.show(arg0);

			}
		});
		titlePopup = new TitlePopup(this, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		titlePopup.addAction(new ActionItem(this, "修改资料",
				R.drawable.btn_edit));
		titlePopup.addAction(new ActionItem(this, "检查更新",
				R.drawable.btn_update));
		titlePopup
				.addAction(new ActionItem(this, "退出软件", R.drawable.btn_logout));
		// Positions follow the order of the addAction calls: 0 opens CheckDateActivity, 1 checks
		// for updates, and any other position ends the process. Reordering the addAction calls
		// changes which action runs.
		titlePopup.setItemOnClickListener(new TitlePopup.OnItemOnClickListener() {

			@Override
			public void onItemClick(ActionItem item, int position) {
				if (position == 0) {
					startActivity(new Intent(MainActivity.this, CheckDateActivity.class));
				} else if (position == 1) {
					new UpdateManager(MainActivity.this).checkUpdateInfo();
				} else {
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
			}
		});

		img_tx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						CheckDateActivity.class);
				startActivity(intent);
			}
		});

		// The photo is a string that getBitmapFromByte turns into a bitmap. When it is null, the
		// image from the layout stays in place.
		if (DSAplication.userInfo.getUserPhoto() != null) {
			userPhoto = DSAplication.userInfo.getUserPhoto();
			img_tx.setImageBitmap(FormatJsonImp.getFormatJson()
					.getBitmapFromByte(DSAplication.userInfo.getUserPhoto()));
		}

		text_username = (TextView) findViewById(R.id.username);

		text_username.setText(DSAplication.getUserInfo().getUserName());

		// The keys "img" and "text" must match the keys getDate puts in each map. They bind to
		// R.id.imgview and R.id.textview inside R.layout.item.
		SimpleAdapter adapter = new SimpleAdapter(this, getDate(),
				R.layout.item, new String[] { "img", "text" }, new int[] {
						R.id.imgview, R.id.textview });

		grid.setAdapter(adapter);

		// A transparent selector removes the highlight drawn when a cell is pressed.
		grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		grid.setOnItemClickListener(this);

	}

	/**
	 * Works only while external storage is mounted; otherwise nothing is created and nothing is
	 * reported. For user 42 it builds <storage>/android/data/com.galbetor.hshome/42 with voice,
	 * image and video folders inside. The return value of each mkdirs is not checked.
	 */
	private void createFile() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File destDir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/android/data/com.galbetor.hshome");
			System.out
					.println(Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/adnroid/data/com.galbetor.hshome/files"
							+ DSAplication.getUserInfo().getUserId());
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			File destDirUser = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/android/data/com.galbetor.hshome/"+DSAplication.getUserInfo().getUserId());
			if (!destDirUser.exists()) {
				destDirUser.mkdirs();
			}
			File destDirVoice = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/android/data/com.galbetor.hshome/"+DSAplication.getUserInfo().getUserId()+"/voice");
			if (!destDirVoice.exists()) {
				destDirVoice.mkdirs();
			}
			File destDirImage = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/android/data/com.galbetor.hshome/"+DSAplication.getUserInfo().getUserId()+"/image");
			if (!destDirImage.exists()) {
				destDirImage.mkdirs();
			}

			File destDirVideo = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/android/data/com.galbetor.hshome/"+DSAplication.getUserInfo().getUserId()+"/video");
			if (!destDirVideo.exists()) {
				destDirVideo.mkdirs();
			}
			

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means broadcasts only arrive while this
		// screen is in front. Both calls use the application context, so the unregister matches
		// the register.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("checkeAction");
		// Only senders holding CHECKE_PERMISSION are delivered. The null handler makes onReceive
		// run on the main thread, which is why it can show a dialog.
		getApplicationContext()
				.registerReceiver(broadcastReceiver, intentFilter, CHECKE_PERMISSION, null);

	}

	@Override
	protected void onPause() {
		super.onPause();
		getApplicationContext().unregisterReceiver(broadcastReceiver);
	}

	/**
	 * When the "flags" extra is missing it reads as 0 and falls into the final branch, so such an
	 * intent finishes this activity. Flag 1 only prints, and flag 2 opens the logout dialog
	 * through showTextView.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("flags", 0) == 1) {
				System.out.println("111111111111111111111111111111");

			} else if (intent.getIntExtra("flags", 0) == 2) {
				System.out.println("1--------------------------");
				Toast.makeText(context, "sdfsdf", 1000).show();
				showTextView("jsadfsd");
			} else {
				MainActivity.this.finish();
			}

		}

	};

	/**
	 * Builds a new list on every call and stores it in the field as well as returning it. For
	 * example, i = 1 gives {"img": R.drawable.notice, "text": textIds[1]}. imgIds must be at least
	 * as long as textIds.
	 */
	private List<Map<String, Object>> getDate() {
		list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < textIds.length; i++) {
			map = new HashMap<String, Object>();
			map.put("img", imgIds[i]);
			map.put("text", textIds[i]);
			list.add(map);
		}
		return list;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// For Back, the whole task is moved to the background and super is skipped, so this
		// activity is not finished. All other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			moveTaskToBack(false);

		} else {

			flag = super.onKeyDown(keyCode, event);
		}

		return flag;

	}

	/**
	 * Runs when the screen comes back from being stopped, for example after CheckDateActivity. The
	 * flag is cleared before the redraw, so each profile change refreshes the avatar once.
	 */
	protected void onRestart() {
		super.onRestart();

		if (DSAplication.userInfoChanged) {
			DSAplication.userInfoChanged = false;
			if (DSAplication.getUserInfo().getUserPhoto() != null) {
				img_tx.setImageBitmap(FormatJsonImp.getFormatJson()
						.getBitmapFromByte(
								DSAplication.getUserInfo().getUserPhoto()));
			}
		}
		// The login notice is not cleared here, so the dialog appears again on every restart while
		// the notice stays non-null.
		if (DSAplication.date.getLoginNotice() != null) {
			showTextView(DSAplication.date.getLoginNotice());
		}

		// The name is refreshed on every restart, whether or not the flag was set.
		text_username.setText(DSAplication.getUserInfo().getUserName());
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// arg2 indexes list, the same list the grid adapter was built from.
		map = list.get(arg2);

		Intent intent = new Intent();
		// The choice of screen is made by comparing label text, not by position. Each literal here
		// must equal an entry of textIds.
		if (map.get("text").equals("家校互动")) {
			intent.setClass(MainActivity.this,ScrollViewMenuActivity.class);
		}else if(map.get("text").equals("学校公告")){
			intent.setClass(MainActivity.this,SchnoticeActivity.class);
		}else if (map.get("text").equals("意见反馈")) {
			intent.setClass(MainActivity.this, FeedbackActivity.class);
		} 

		startActivity(intent);
	}

	
	 /**
	  * Shows a dialog holding text that the user cannot cancel. The first listener logs out: it
	  * sets DSAplication.tcp.heartFlag to false, clears the stored user info, calls delete on
	  * dbHepler, opens EnterActivity and finishes this screen. The second listener ends the whole
	  * process.
	  */
	 private void showTextView(String text) {
			View v = LayoutInflater.from(this).inflate(R.layout.textview, null);
			TextView textView = (TextView) v.findViewById(R.id.textv_content);
			textView.setText(text);

			myDialog = new MyDialog(this, true, "警告", v,
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							myDialog.dismiss();
							DSAplication.tcp.heartFlag=false;
							DSAplication.clearUserInfo();
							DSAplication.dbHepler.delete();
							Intent intent = new Intent(MainActivity.this,
									EnterActivity.class);
							startActivity(intent);
							
							finish();
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							myDialog.dismiss();
							android.os.Process.killProcess(android.os.Process.myPid());
							System.exit(0);
						}
					});
			// With cancel turned off, Back cannot close the dialog, so the user must pick one of
			// the two actions.
			myDialog.setCancelable(false);
			myDialog.show();
			
		}
}
