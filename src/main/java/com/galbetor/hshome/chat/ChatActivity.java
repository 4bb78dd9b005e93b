/*
 * Runs one conversation, or a class broadcast when name is "群发消息". Opening it clears this
 * partner's unread count, takes over the Handler of both socket connections, and fetches offline
 * messages before loading the last ten records. Outgoing text, images and voice go through
 * DSAplication.tcp and video through DSAplication.ved, each with the header built by getHead. Each
 * sent message is then stored with keepMsg and shown on the right. Incoming messages arrive on the
 * Handler and are shown on the left. Scrolling to the top loads ten more older records each time.
 */
package com.galbetor.hshome.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galbetor.hshome.DSAplication;
import com.galbetor.hshome.EnterActivity;
import com.galbetor.hshome.R;
import com.galbetor.hshome.info.ListInfo;
import com.galbetor.hshome.info.MessageInfo;
import com.galbetor.hshome.utils.AudioRecorder;
import com.galbetor.hshome.utils.CheckerNetWork;
import com.galbetor.hshome.utils.DateUtilImpl;
import com.galbetor.hshome.utils.FormatJsonImp;
import com.galbetor.hshome.utils.ImgUtilsImp;
import com.galbetor.hshome.utils.MyDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 聊天界面：name 为对方姓名("群发消息"时 id 为班级id)，id 为对方用户id，count 为未读条数。
 * 
 * 发送行的格式：代码(4) + " " + 用户id(5) + 姓名(补齐10位) + 时间(补齐20位) 共40位的头，
 * 其后是对方用户id(群发时为班级id)补齐10位，再后是内容，以"\r\n"结束。
 */
public class ChatActivity extends Activity implements View.OnClickListener {
	/**
	 * Request codes; VIDEO_CODE is shared by the gallery video pick and the camera recording,
	 * which are handled the same way.
	 */
	private static final int IMAGE_CODE = 1;
	private static final int VIDEO_CODE = 2;
	private TextView tvName;
	private TextView tvNotice;
	private ListView listView;
	private EditText etMessage;
	private Button btnSend;
	private Button btnBack;
	private Button btnVoice;
	private Button btnImage;
	private Button btnVideo;
	private Button btnCamera;
	private ChatMsgViewAdapter adapter;
	/**
	 * The same list object is handed to the adapter, and showHistory refills it in place.
	 */
	private List<ChatMsgEntity> list = new ArrayList<ChatMsgEntity>();
	private String name;
	private String id;
	private boolean group;
	/**
	 * Value of DSAplication.date before this screen set it to the partner id; it is put back in
	 * onDestroy.
	 */
	private String oldDate;
	/**
	 * Zero-based history page; page n shows the newest (n+1)*10 records.
	 */
	private int page = 0;
	/**
	 * True when the last history query filled its page, meaning older records may exist.
	 */
	private boolean more = false;
	private AudioRecorder recorder;
	private String voicePath;
	private Dialog myDialog;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String str = msg.obj.toString();
			if (msg.what == 0) {
				// 5002(5008的时间为22位)：头之后是文字
				int end = str.startsWith("5008") ? 42 : 40;
				showMsg(str.substring(10, 20).trim(), str.substring(20, end).trim(),
						str.substring(end), true, "0");
			} else if (msg.what == 2 || msg.what == 3 || msg.what == 5) {
				// 时间--内容：图片路径、语音路径--秒数、视频路径:缩略图路径
				String kind = msg.what == 2 ? "1" : msg.what == 3 ? "2" : "3";
				// The string must contain "--". Only the first one splits, so the voice content
				// "path--seconds" stays whole after the time is cut off.
				int i = str.indexOf("--");
				showMsg(name, str.substring(0, i), str.substring(i + 2), true, kind);
			} else if (msg.what == 4) {
				// Message 4 carries "true" or "false" and toggles the notice bar.
				tvNotice.setVisibility(str.equals("true") ? View.VISIBLE : View.GONE);
			} else if (msg.what == 6) {
				// Message 6 text after the first colon is shown in a dialog that cannot be
				// cancelled.
				showTextView(str.substring(str.indexOf(":") + 1));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		name = getIntent().getStringExtra("name");
		id = getIntent().getStringExtra("id");
		group = "群发消息".equals(name);
		oldDate = DSAplication.date.get();
		// While this screen is open the partner id is kept in DSAplication.date.
		DSAplication.date.set(id);
		DSAplication.tcp.setHandler(handler);
		DSAplication.ved.setHandler(handler);

		// 打开即为已读：总未读数减去此人的未读数
		int count = DateUtilImpl.getDateUtil().getDate(this) - getIntent().getIntExtra("count", 0);
		DateUtilImpl.getDateUtil().keepDate(Math.max(0, count), this);
		List<ListInfo> li = DSAplication.dbHepler.findListByUserID(id);
		if (li != null) {
			// A non-null result is taken to have at least one row; only the first row is reset to
			// zero unread with status "1".
			li.get(0).setListCount(0);
			li.get(0).setListStatus("1");
			DSAplication.dbHepler.update(li.get(0));
		}

		tvName = (TextView) findViewById(R.id.chatname);
		tvName.setText(name);
		tvNotice = (TextView) findViewById(R.id.tv_notice);
		// The notice is shown while DSAplication.date reports not isSend.
		tvNotice.setVisibility(DSAplication.date.isSend() ? View.GONE : View.VISIBLE);
		listView = (ListView) findViewById(R.id.listview);
		etMessage = (EditText) findViewById(R.id.et_sendmessage);
		btnSend = (Button) findViewById(R.id.btn_send);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnVoice = (Button) findViewById(R.id.sendvoice);
		btnImage = (Button) findViewById(R.id.sendimage);
		btnVideo = (Button) findViewById(R.id.sendvedio);
		btnCamera = (Button) findViewById(R.id.sendcamera);
		btnSend.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnImage.setOnClickListener(this);
		btnVideo.setOnClickListener(this);
		btnCamera.setOnClickListener(this);
		btnVoice.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The file name holds the press time, so each press records to a new file
					// under the user's voice folder.
					voicePath = getUserDir() + "/voice/" + getFileName("'VOICE'_yyyyMMdd_HHmmssSS", ".wav");
					recorder = new AudioRecorder(voicePath);
					try {
						recorder.start();
						btnVoice.setText("松开 发送");
					} catch (IOException e) {
						e.printStackTrace();
						// A failed start clears recorder, so the matching ACTION_UP is ignored.
						recorder = null;
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP && recorder != null) {
					int seconds = recorder.stop();
					recorder = null;
					btnVoice.setText("按住 说话");
					// A recording that reports zero seconds is not sent, and a tip is shown
					// instead.
					if (seconds > 0) {
						sendVoice(voicePath, seconds);
					} else {
						FormatJsonImp.showTips(R.drawable.tips_error, "录音时间太短", ChatActivity.this);
					}
				}
				// Consuming every event keeps ACTION_UP coming to this listener after ACTION_DOWN.
				return true;
			}
		});

		adapter = new ChatMsgViewAdapter(this, list, null);
		listView.setAdapter(adapter);
		// 滑到顶部时载入更早的聊天记录
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && more
						&& view.getFirstVisiblePosition() == 0) {
					int old = list.size();
					// With 10 rows loaded, page becomes 1 and 20 rows load; setSelection(20 - 10)
					// keeps the row that was on top in view. With 15 rows, page becomes 2.
					page = (old + 9) / 10;
					showHistory();
					listView.setSelection(list.size() - old);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		new OfflineAsync().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DSAplication.date.set(oldDate);
	}

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			finish();
		} else if (v == btnSend) {
			String text = etMessage.getText().toString();
			// Empty text is ignored; nothing is sent or stored.
			if (text.length() > 0) {
				String time = getDate();
				DSAplication.tcp.send(getHead(group ? DSAplication.GROUPNEWS
						: DSAplication.SENDMSG, time) + text);
				// Text is stored both as the message and as the conversation list preview.
				keepMsg(time, text, "0", text);
				etMessage.setText("");
			}
		} else if (v == btnImage) {
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI), IMAGE_CODE);
		} else if (v == btnVideo) {
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI), VIDEO_CODE);
		} else if (v == btnCamera) {
			startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), VIDEO_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked here; IMAGE_CODE and VIDEO_CODE are told apart below, and
		// other codes pass without effect.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		String path = ImgUtilsImp.getPath(this, data.getData());
		if (requestCode == IMAGE_CODE) {
			// A null result from the Base64 encoder skips the send and the local record.
			String str = FormatJsonImp.getFormatJson().encodeBase64File(path);
			if (str != null) {
				String time = getDate();
				DSAplication.tcp.send(getHead(group ? DSAplication.GROUPIMAGE
						: DSAplication.SENDIMAGE, time) + str + "---");
				keepMsg(time, path, "1", "图片");
			}
		} else if (requestCode == VIDEO_CODE) {
			sendVideo(path);
		}
	}

	private void sendVoice(String path, int seconds) {
		String str = FormatJsonImp.getFormatJson().encodeBase64File(path);
		if (str != null) {
			String time = getDate();
			DSAplication.tcp.send(getHead(group ? DSAplication.GROUPVOIDCE
					: DSAplication.SENDSOUND, time)
					+ DSAplication.tcp.updateString(seconds + "", 3) + str + "%%%");
			// Stored as "path--seconds", the format the handler and ChatMsgEntity use for voice.
			keepMsg(time, path + "--" + seconds, "2", "语音");
		}
	}

	private void sendVideo(String path) {
		String video = FormatJsonImp.getFormatJson().encodeBase64File(path);
		if (video == null) {
			return;
		}
		// The literal text "null" is sent and stored when no thumbnail could be made.
		String thumbPath = "null";
		String thumb = "null";
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path,
				MediaStore.Images.Thumbnails.MINI_KIND);
		if (bitmap != null) {
			// The thumbnail is saved as JPEG at quality 80 beside the user's other video files,
			// and its Base64 is sent ahead of the video.
			thumbPath = getUserDir() + "/video/" + getFileName("'VID'_yyyyMMdd_HHmmssSS", ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(thumbPath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
				thumb = FormatJsonImp.getFormatJson().encodeBase64File(thumbPath);
			} catch (IOException e) {
				e.printStackTrace();
				// If writing fails the path goes back to "null"; thumb keeps the literal "null"
				// unless encoding had already run.
				thumbPath = "null";
			}
		}
		String time = getDate();
		// 视频连接的send不去掉换行，Base64里的换行在这里去掉
		DSAplication.ved.send((getHead(group ? DSAplication.GROUPSVIDEO
				: DSAplication.SENDVIDEO, time) + thumb + "::" + video + ">-<").replace("\n", ""));
		// Stored as "videoPath:thumbPath", matching ChatMsgEntity's video format.
		keepMsg(time, path + ":" + thumbPath, "3", "视频");
	}

	/*
	 * 40位的头加上补齐10位的对方id
	 */
	private String getHead(String code, String time) {
		// Layout: code, a space, the user id, then the name padded to 10, the time to 20 and the
		// partner or class id to 10; with a 4-char code and a 5-digit id that is 50 chars before
		// the payload.
		return code + " " + DSAplication.getUserInfo().getUserId()
				+ DSAplication.tcp.updateString(DSAplication.getUserInfo().getUserName(), 10)
				+ DSAplication.tcp.updateString(time, 20)
				+ DSAplication.tcp.updateString(id, 10);
	}

	/*
	 * 保存发出的消息(聊天记录与消息列表)并显示在右边
	 */
	private void keepMsg(String time, String content, String kind, String listContent) {
		String myName = DSAplication.getUserInfo().getUserName();
		// The "false" flag marks the record as sent; the list row gets status "1" and zero unread.
		DSAplication.tcp.keepDb(id, myName, time, content, "false", kind);
		DSAplication.tcp.keepListDb(id, name, time, listContent, "1", 0);
		showMsg(myName, time, content, false, kind);
	}

	private void showMsg(String msgName, String time, String content, boolean received, String kind) {
		adapter.upDateMsg(getEntity(msgName, time, content, received, kind));
		// Scrolls so the newest message is visible after each add.
		listView.setSelection(list.size() - 1);
	}

	private ChatMsgEntity getEntity(String msgName, String time, String content, boolean received, String kind) {
		ChatMsgEntity entity = new ChatMsgEntity();
		entity.setName(msgName);
		entity.setDate(time);
		entity.setText(content);
		entity.setMsgType(received);
		entity.setIsImage(kind);
		// Image is set to the content for every kind; for pictures the content is the file path.
		entity.setImage(content);
		return entity;
	}

	/*
	 * 载入最近 (page+1)*10 条聊天记录，最新的在最后
	 */
	private void showHistory() {
		List<MessageInfo> infos = DSAplication.dbHepler.getScrollData(page, id);
		// A full page means more may exist: page 1 expects 20, so 20 rows set more and 17 clear
		// it.
		more = infos.size() == (page + 1) * 10;
		list.clear();
		for (MessageInfo info : infos) {
			// Any type other than "true", null included, is shown as sent.
			list.add(getEntity(info.getMsgName(), info.getMsgTime(), info.getMsgContent(),
					"true".equals(info.getMsgType()), info.getMsgImage()));
		}
		adapter.setMessageList(list);
	}

	private String getUserDir() {
		return Environment.getExternalStorageDirectory() + "/android/data/com.galbetor.hshome/"
				+ DSAplication.getUserInfo().getUserId();
	}

	private String getFileName(String pattern, String end) {
		return new SimpleDateFormat(pattern).format(new Date()) + end;
	}

	private String getDate() {
		// hh is the 12-hour field with no AM/PM marker, so 13:05 is written as 01:05.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		return sdf.format(new Date());
	}

	private void showTextView(String text) {
		View v = LayoutInflater.from(this).inflate(R.layout.textview, null);
		TextView textView = (TextView) v.findViewById(R.id.textv_content);
		textView.setText(text);

		// The first button logs out, and the second ends the process.
		myDialog = new MyDialog(this, true, "警告", v,
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						myDialog.dismiss();
						// Order: stop the heartbeat flag, clear the login notice and user data,
						// delete local records, then open the login screen in a new task that
						// replaces the old one.
						DSAplication.tcp.heartFlag = false;
						DSAplication.date.setLoginNotice(null);
						DSAplication.clearUserInfo();
						DSAplication.dbHepler.delete();
						Intent intent = new Intent(ChatActivity.this, EnterActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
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
		// Not cancelable, so back cannot close it; the user must pick one of the two buttons.
		myDialog.setCancelable(false);
		myDialog.show();
	}

	/*
	 * 先保存门户上此人的离线消息，再显示聊天记录
	 */
	class OfflineAsync extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String result = CheckerNetWork.getCheckerNetWorkIf().interactionCheck(
					DSAplication.getUserInfo(), DSAplication.OFFLINEYPE, id);
			if (result != null && result.length() > 0) {
				// An empty or null reply saves nothing, but the history is still shown.
				FormatJsonImp.getFormatJson().getOfflineMessageJson(result);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread after the fetch, so offline messages just stored are part of
			// the first page of ten.
			showHistory();
			listView.setSelection(list.size() - 1);
		}
	}
}
