/*
 * Runs one user's side of a line-based TCP chat protocol and turns incoming frames into stored
 * chat records, UI messages or notifications. initDate starts the TCPSocketConnect thread, and the
 * connection calls back into tcp_connected, tcp_receive and tcp_disconnect. On connect it sends
 * login frames and starts a 10-second heartbeat. Each received frame is split by fixed character
 * offsets, stored through DSAplication.dbHepler, then sent to one of three Handlers or to a
 * status-bar notification, depending on the value of DSAplication.date.get(). Image and voice
 * frames pass through splitStr, which reads the shared Strmes field and writes the decoded media
 * to external storage.
 */
package com.galbetor.hshome.server;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.galbetor.hshome.DSAplication;
import com.galbetor.hshome.MessageActivity;
import com.galbetor.hshome.R;
import com.galbetor.hshome.db.DBinfo;
import com.galbetor.hshome.info.ListInfo;
import com.galbetor.hshome.info.MessageInfo;
import com.galbetor.hshome.utils.DateUtilImpl;
import com.galbetor.hshome.utils.FormatJsonImp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The three Handlers are used without null checks, so setHandler, setListHandler and
 * setMessageHandler must be called before any frame reaches a branch that uses them.
 */
public class TCPSocketServer implements TCPSocketCallback {

	/**
	 * These static fields are shared by every instance and are replaced each time getNotification
	 * decides to show a notification.
	 */
	public static Notification messageNotification = null;
	public static PendingIntent messagePendingIntent = null;
	public static NotificationManager messageNotificatioManager = null;
	public static Intent messageIntent = null;

	private Handler handler;
	private TCPSocketConnect connect;
	private Context context;
	private Handler listHandler;
	private int dateCount;
	private Handler messageHandler;
	private BufferedReader bufferedReader = null;
	/**
	 * Holds the most recently decoded frame. splitStr reads it instead of its content argument to
	 * find the end markers, so tcp_receive must assign it first.
	 */
	private String Strmes = "";
	private String img = "";
	private boolean messageFlag = false;
	private boolean checkFlag = false;
	private boolean receiveImg = false;
	private boolean receiveVoice = false;
	public boolean heartFlag = true;
	/**
	 * The literal text "null" means no notification time has been recorded yet. getNotification
	 * treats it as "show now", and getDateDiffrence cannot parse it.
	 */
	private String oldDate = "null";
	private String fileName = "demo_java.txt";
	public Timer mTimerheart;
	private String msgId;

	public TCPSocketServer(Context context) {
		this.context = context;
	}

	/**
	 * Each call creates a new Timer. The first run comes after 10 s and later runs every 10 s.
	 * tcp_disconnect cancels only the Timer currently held in mTimerheart.
	 */
	public void timerHeart() {
		mTimerheart = new Timer();

		mTimerheart.schedule(new TimerTask() {
			@Override
			public void run() {
				// Clearing heartFlag through setHeartFlag skips sending but keeps the timer
				// running.
				if (heartFlag) {
					// Frames are a code, a space and the user id, followed by fields padded to
					// fixed widths. updateString only lengthens, so an over-long field shifts
					// every later offset.
					String loginStr = DSAplication.HEARTBEAT + " "
							+ DSAplication.getUserInfo().getUserId()
							+ updateString(" ", 10) + updateString(" ", 20)
							+ updateString(DSAplication.getServer(), 40);
					send(loginStr);
				}
			}
		}, 10000, 10000);

	}

	// 连接成功
	@Override
	public void tcp_connected() {
		System.out.println("连接成功");
		// The 19-character timestamp from getDate is padded to 20, so it fills the 20-wide field
		// with one trailing space.
		String message = DSAplication.LOGINMSG + " "
				+ DSAplication.getUserInfo().getUserId()
				+ updateString(DSAplication.getUserInfo().getUserName(), 10)
				+ updateString(getDate(), 20)
				+ updateString(DSAplication.getServer(), 40);
		String officeMessage = DSAplication.OFFICEMESSAGE + " "
				+ DSAplication.getUserInfo().getUserId() + updateString(" ", 10)
				+ updateString(getDate(), 20)
				+ updateString(DSAplication.getServer(), 40);
		send(message);
		send(officeMessage);
		// The heartbeat starts only after both login frames have been queued on the connection.
		timerHeart();
		DSAplication.date.setSend(true);
		System.out.println(getRunningActivityName());
		// What=4 tells the chat screen about the connection state: "false" here after connecting,
		// "true" from tcp_disconnect.
		if (getRunningActivityName().equals(
				"com.galbetor.hshome.chat.ChatActivity")) {
			Message messages = new Message();
			messages.obj = "false";
			messages.what = 4;
			handler.sendMessage(messages);
		}
	}

	// 接收消息
	@Override
	public void tcp_receive(byte[] buffer) {
		System.out.println("收到的字符串：" + Strmes);
		System.out.println(Strmes.startsWith("50"));
		try {
			// The whole buffer is decoded as UTF-8. If decoding throws, Strmes still holds the
			// previous frame, and that frame is processed again.
			Strmes = new String(buffer, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Frames shorter than four characters carry no complete code and are dropped without a
		// reply.
		if (Strmes.length() < 4) {
			return;
		}
		// The code is the first four characters with surrounding spaces trimmed. Every branch
		// below compares against this value.
		String msg = Strmes.substring(0, 4).trim();
		System.out.println("接收到的数据" + Strmes.substring(0, 4));

		if (msg.equals(DSAplication.LOGINRT)) { // 接收到发送成功信息
			Intent intent = new Intent();
			intent.putExtra("flags", 1);
			intent.setAction("checkeAction");
			context.sendBroadcast(intent);
		} else if (msg.equals("5015")) { // 帐号在别处登陆。请退出
			System.out.println("5015-----------------------" + Strmes);
			// Both this connection and DSAplication.ved are stopped before the notice is stored,
			// so no further frames are handled until a new login.
			stopTcp();
			DSAplication.ved.stopTcp();
			DSAplication.date.setLoginNotice("您的账号已在"
					+ Strmes.substring(4, Strmes.length()) + "登陆，是否重新登陆？");
			if (getRunningActivityName().equals(
					"com.galbetor.hshome.chat.ChatActivity")) {
				Message messages = new Message();
				messages.obj = "true:"
						+ ("您的账号已在" + Strmes.substring(4, Strmes.length()) + "登陆，是否重新登陆？");
				messages.what = 6;
				handler.sendMessage(messages);
			}

		} else if (msg.equals(DSAplication.SENDMSGRT) && Strmes.length() >= 40) { // 接收到好友发来的信息

			// Offsets: 4–9 sender id, 10–19 name, 20–39 time, 40 to end content. For example, a
			// 45-character frame leaves a 5-character content. The length check above guarantees
			// that index 40 exists.
			String msgId = Strmes.substring(4, 10).trim();
			this.msgId = msgId;
			String msgName = Strmes.substring(10, 20).trim();
			String msgTime = Strmes.substring(20, 40).trim();
			String msgType = "true";// 判断接收与发送
			String msgContent = Strmes.substring(40, Strmes.length());
			System.out.println("头" + msg + " ID:" + msgId + " 姓名：" + msgName
					+ " 时间：" + msgTime + " 内容：" + msgContent + " ");
			keepDb(msgId, msgName, msgTime, msgContent, msgType, "0");
			// An existing list row for the sender raises the unread count by one (a row count of 2
			// is written as 3). Otherwise the count starts at 1. In both cases insertList is
			// called.
			List<ListInfo> listInfo = DSAplication.dbHepler
					.findListByUserID(msgId);
			if (listInfo != null) {
				keepListDb(msgId, msgName, msgTime, msgContent, "0",
						listInfo.get(0).getListCount() + 1);
			} else {
				keepListDb(msgId, msgName, msgTime, msgContent, "0", 1);
			}

			// Routing: "0" notifies and counts. A value equal to the sender id marks that row read
			// with count 0 and sends the raw frame as what=0. "1" pings listHandler, "2" pings
			// messageHandler, and anything else notifies.
			if (DSAplication.date.get().equals("0")) {
				getNotification(msgName, msgId);
				keepCount();
			} else if (DSAplication.date.get().equals(msgId)) {
				ListInfo listMsg = new ListInfo(msgId, msgName, msgContent,
						msgTime, "1", 0);
				DSAplication.dbHepler.update(listMsg);
				Message messages = new Message();
				messages.obj = Strmes;
				messages.what = 0;
				handler.sendMessage(messages);
			} else if (DSAplication.date.get().equals("1")) {
				keepCount();
				listHandler.sendMessage(Message.obtain());
			} else if (DSAplication.date.get().equals("2")) {
				keepCount();
				messageHandler.sendMessage(Message.obtain());
			} else {
				getNotification(msgName, msgId);
				keepCount();
			}
		} else if (msg.endsWith("5011") && Strmes.length() >= 40) {// 图片接收消息
			receiveImg = true;
			System.out.println("图片+" + Strmes);
			String msgId = Strmes.substring(4, 10).trim();
			String imgName = Strmes.substring(10, 20).trim();
			String imgTime = Strmes.substring(20, 40).trim();
			String imgType = "true";// 判断接收与发送
			String imgContent = Strmes.substring(40, Strmes.length());
			splitStr(msgId, imgName, imgTime, imgContent, imgType, null);
		} else if (msg.endsWith(DSAplication.RECEIVESOUND) && Strmes.length() >= 43) {// 语音消息接收
			receiveImg = true;
			String voiceId = Strmes.substring(4, 10).trim();
			String voiceName = Strmes.substring(10, 20).trim();
			String voiceTime = Strmes.substring(20, 40).trim();
			String voiceType = "true";// 判断接收与发送
			String voiceDate = Strmes.substring(40, 43).trim();
			String voiceContent = Strmes.substring(43, Strmes.length());
			splitStr(voiceId, voiceName, voiceTime, voiceContent, voiceType,
					voiceDate);
			System.out.println("截取：" + voiceContent);

		} else if (msg.equals("5008") && Strmes.length() >= 42) {
			String msgId = Strmes.substring(4, 10).trim();
			this.msgId = msgId;
			String msgName = Strmes.substring(10, 20).trim();
			String msgTime = Strmes.substring(20, 42).trim();
			String msgType = "true";// 判断接收与发送
			String msgContent = Strmes.substring(42, Strmes.length());
			System.out.println("头" + msg + " ID:" + msgId + " 姓名：" + msgName
					+ " 时间：" + msgTime + " 内容：" + msgContent + " ");
			keepDb(msgId, msgName, msgTime, msgContent, msgType, "0");
			List<ListInfo> listInfo = DSAplication.dbHepler
					.findListByUserID(msgId);
			if (listInfo != null) {
				keepListDb(msgId, msgName, msgTime, msgContent, "0",
						listInfo.get(0).getListCount() + 1);
			} else {
				keepListDb(msgId, msgName, msgTime, msgContent, "0", 1);
			}

			if (DSAplication.date.get().equals("0")) {
				getNotification(msgName, msgId);
				keepCount();
			} else if (DSAplication.date.get().equals(msgId)) {
				ListInfo listMsg = new ListInfo(msgId, msgName, msgContent,
						msgTime, "1", 0);
				DSAplication.dbHepler.update(listMsg);
				Message messages = new Message();
				messages.obj = Strmes;
				messages.what = 0;
				handler.sendMessage(messages);
			} else if (DSAplication.date.get().equals("1")) {
				keepCount();
				listHandler.sendMessage(Message.obtain());
			} else if (DSAplication.date.get().equals("2")) {
				keepCount();
				messageHandler.sendMessage(Message.obtain());
			} else {
				keepCount();
				getNotification(msgName, msgId);
			}
		}

	}

	// 连接失败
	@Override
	public void tcp_disconnect() {
		System.out.println("连接失败");
		// Marking the connection as not sendable and cancelling the heartbeat stops further
		// heartbeat writes on the closed connection.
		DSAplication.date.setSend(false);
		if (mTimerheart != null) {
			mTimerheart.cancel();
		}

		if (getRunningActivityName().equals(
				"com.galbetor.hshome.chat.ChatActivity")) {
			Message messages = new Message();
			messages.obj = "true";
			messages.what = 4;
			handler.sendMessage(messages);
		}
	}

	public void setHeartFlag(boolean heartFlag) {
		this.heartFlag = heartFlag;
	}

	// 更新字符串长度
	public String updateString(String str, int lenth) {
		while (str.length() < lenth) {
			str = str + " ";
		}
		return str;
	}

	public void initDate() {
		// 消息可能在主界面打开之前到达，先定好本用户的聊天记录表
		DSAplication.dbInfo = new DBinfo("chat_" + DSAplication.getUserInfo().getUserId());
		// The per-user table name is set before the connection thread starts. The host comes from
		// the hshome.chat.host system property and falls back to the built-in address. The port is
		// fixed at 5060.
		connect = new TCPSocketConnect(this);
		connect.setAddress(System.getProperty("hshome.chat.host", "192.168.0.167"), 5060);
		new Thread(connect).start();
	}

	public void stopTcp() {
		// The null check lets stopTcp run before initDate has ever created a connection.
		if (connect != null) {
			connect.disconnect();
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;

	}

	public void setListHandler(Handler listHandler) {
		this.listHandler = listHandler;
	}

	public void setMessageHandler(Handler messageHandler) {
		this.messageHandler = messageHandler;
	}

	public void send(String buffer) {
		// Newlines are removed from the payload and CRLF is appended, so each send is exactly one
		// line-terminated frame. It needs initDate to have run first, because connect is
		// dereferenced.
		connect.write((buffer.replace("\n", "") + "\r\n").getBytes());
	}

	/*
	 * 图片保存名称
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The name is built from the current time down to milliseconds, prefixed with IMG.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmssSS");
		return dateFormat.format(date) + ".jpg";
	}

	/*
	 * 语音保存名称
	 */
	private String getVoiceFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'VOICE'_yyyyMMdd_HHmmssSS");
		return dateFormat.format(date) + ".wav";
	}

	/*
	 * 获取当前时间
	 */
	private String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}

	/*
	 * Database 存 聊天记录
	 */
	public void keepDb(String msgId, String msgName, String msgTime,
			String msgContent, String msgType, String msgImage) {
		// The last argument marks the record kind: "0" for text, "1" for an image path, "2" for a
		// voice path with its duration.
		MessageInfo message = new MessageInfo();
		message.setMsgId(msgId);
		message.setMsgName(msgName);
		message.setMsgTime(msgTime);
		message.setMsgContent(msgContent);
		message.setMsgType(msgType);
		message.setMsgImage(msgImage);
		DSAplication.dbHepler.insertUser(message);

	}

	/*
	 * Database 存 动态列表记录
	 */
	public void keepListDb(String listId, String listName, String listDate,
			String listContent, String listType, int listCount) {
		ListInfo listInfo = new ListInfo();
		listInfo.setListId(listId);
		listInfo.setListName(listName);
		listInfo.setListDate(listDate);
		listInfo.setListContent(listContent);
		listInfo.setListStatus(listType);
		listInfo.setListCount(listCount);
		DSAplication.dbHepler.insertList(listInfo);
	}

	/*
	 * 获取前台notification.
	 */
	public void getNotification(String strName, String strId) {
		String newDate = getNewDate();
		// Notifications are throttled. With a last call at 12:00:00, a message at 12:00:07
		// (difference 7) shows one, while one at 12:00:03 (difference 3) does not. oldDate is
		// still updated on every call, so a steady stream less than 6 s apart shows only the
		// first.
		if (getDateDiffrence(newDate) > 5 || oldDate.equals("null")) {
			messageNotification = new Notification();
			messageNotification.icon = R.drawable.fire_flower;
			messageNotification.tickerText = "新消息";
			messageNotification.defaults = Notification.DEFAULT_SOUND;
			// 获得系统服务管理
			messageNotificatioManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// 创建意向实例
			messageIntent = new Intent(Intent.ACTION_MAIN);
			messageIntent.putExtra("name", strName);
			messageIntent.putExtra("id", strId);
			// 设置activity所要启动的
			messageIntent.setClass(context, MessageActivity.class);
			// 创建PendingIntent实例
			messagePendingIntent = PendingIntent.getActivity(context,
					0, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// 创建提示消息及PendingIntent
			messageNotification.setLatestEventInfo(context,
					"新消息", strName + "发来消息", messagePendingIntent);
			// 推出提示消息
			messageNotificatioManager.notify(1000, messageNotification);
		}
		oldDate = newDate;

	}

	private String getNewDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}

	private long getDateDiffrence(String newDate) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long minis = 0;
		try {
			Date d1 = df.parse(newDate);
			Date d2 = df.parse(oldDate);
			// The result is in whole seconds. Any parse failure, including the initial "null",
			// leaves it at 0.
			minis = (d1.getTime() - d2.getTime()) / 1000;
		} catch (Exception e) {
		}
		return minis;
	}

	/**
	 * 拆分接收到的图片或语音字符串并保存
	 * 
	 * @param id
	 * @param name
	 * @param time
	 * @param content
	 * @param type
	 * @param recordTime
	 */
	private void splitStr(String id, String name, String time, String content,
			String type, String recordTime) {
		// The end markers are searched for in the whole frame. If neither "---" (image) nor "%%%"
		// (voice) is present, nothing is saved or routed.
		if (Strmes.contains("---")) {
			receiveImg = false;
			System.out.println("图片字符串长度："
					+ content.substring(0, Math.max(0, content.length() - 3)).length());
			// Only the text before the first marker is treated as image data. It is turned into a
			// Bitmap and written as PNG at quality 100.
			String s = content.split("---")[0];
			Bitmap bitmaps = FormatJsonImp.getFormatJson()
					.getBitmapFromByte(s);
			String PATH = Environment.getExternalStorageDirectory()
					+ "/android/data/com.galbetor.hshome/" + DSAplication.getUserInfo().getUserId()
					+ "/image/" + getPhotoFileName();
			File filename = new File(PATH);
			// Creates the per-user image directory on first use so that the FileOutputStream can
			// open the file.
			filename.getParentFile().mkdirs();
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(filename);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (fOut != null) {
				bitmaps.compress(Bitmap.CompressFormat.PNG, 100, fOut);

				try {
					fOut.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// For media records the stored content is the file path, while the conversation list
			// shows a fixed label instead of the path.
			keepDb(id, name, time, PATH, type, "1");
			List<ListInfo> listInfo = DSAplication.dbHepler
					.findListByUserID(id);
			if (listInfo != null) {
				keepListDb(id, name, time, "图片", "0",
						listInfo.get(0).getListCount() + 1);
			} else {
				keepListDb(id, name, time, "图片", "0", 1);
			}

			if (DSAplication.date.get() == "0") {
				getNotification(name, id);
				keepCount();
			} else if (id.equals(DSAplication.date.get())) {
				ListInfo listImg = new ListInfo(id, name, "图片", time, "1", 0);
				DSAplication.dbHepler.update(listImg);
				Message messages = new Message();
				// The chat handler gets "time--path" with what=2 for images. Voice uses what=3
				// with "time--path--duration".
				messages.obj = time + "--" + PATH;
				messages.what = 2;
				handler.sendMessage(messages);
			} else if (DSAplication.date.get().equals("1")) {
				listHandler.sendMessage(Message.obtain());
				keepCount();
			} else if (DSAplication.date.get().equals("2")) {
				keepCount();
				messageHandler.sendMessage(Message.obtain());
			} else {
				getNotification(name, id);
				keepCount();
			}
			img = "";

			System.out.println("img:" + s);
		} else if (Strmes.contains("%%%")) {
			receiveVoice = false;
			System.out.println("图片字符串长度："
					+ content.substring(0, Math.max(0, content.length() - 3)).length());
			String s;
			s = content.split("%%%")[0];
			// The raw voice text is also written to the private file demo_java.txt, replacing its
			// previous contents on each voice message.
			save(s);
			String PATH = Environment.getExternalStorageDirectory()
					+ "/android/data/com.galbetor.hshome/" + DSAplication.getUserInfo().getUserId()
					+ "/voice/" + getVoiceFileName();
			// FormatJsonImp decodes the voice text into a file at PATH.
			FormatJsonImp.getFormatJson().decoderBase64File(s, PATH);
			// The duration is appended after "--" so that a reader of the record can split path
			// and duration apart.
			keepDb(id, name, time, PATH + "--" + recordTime, type, "2");
			List<ListInfo> listInfo = DSAplication.dbHepler
					.findListByUserID(id);
			if (listInfo != null) {
				keepListDb(id, name, time, "语音", "0",
						listInfo.get(0).getListCount() + 1);
			} else {
				keepListDb(id, name, time, "语音", "0", 1);
			}

			if (DSAplication.date.get() == "") {
				getNotification(name, id);
				keepCount();
			} else if (id.equals(DSAplication.date.get())) {
				ListInfo list = new ListInfo(id, name, "语音", time, "1", 0);
				DSAplication.dbHepler.update(list);
				Message messages = new Message();
				messages.obj = time + "--" + PATH + "--"
						+ recordTime;
				messages.what = 3;
				handler.sendMessage(messages);
			} else if (DSAplication.date.get().equals("1")) {
				listHandler.sendMessage(Message.obtain());
				keepCount();
			} else if (DSAplication.date.get().equals("2")) {
				keepCount();
				messageHandler.sendMessage(Message.obtain());
			} else {
				getNotification(name, id);
				keepCount();
			}
			// Resetting img here matches the image branch.
			img = "";
		}

	}

	private void save(String content) {
		try {
			FileOutputStream outputStream = context.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			try {
				outputStream.write(content.getBytes());
				outputStream.flush();
			} finally {
				outputStream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void keepCount() {
		// Reads the stored counter through DateUtilImpl and saves it back incremented by one. It
		// is called once for each message that is not shown in the open conversation.
		int i = DateUtilImpl.getDateUtil().getDate(context);
		DateUtilImpl.getDateUtil().keepDate(i + 1, context);

	}

	private String getRunningActivityName() {
		// Reads the class name of the top activity of the most recent task. The chat-screen checks
		// above compare against this name.
		return ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningTasks(1).get(0).topActivity.getClassName();
	}
}
