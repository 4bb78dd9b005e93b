/*
 * Keeps one TCP connection to a fixed chat server. It sends CRLF-terminated lines and turns
 * received lines into stored messages, list rows, UI handler messages and status-bar
 * notifications. connect opens the socket and starts mRunnable, which logs in, starts the
 * heartbeat timer and then reads lines in a loop; when reading fails, timer retries connect every
 * five seconds until it succeeds. Text lines are handled at once, while image and voice payloads
 * may span several lines and are collected in img until splitStr sees an end marker. Strmes, img
 * and the img and voice fields are shared between the receive loop and splitStr, and who is told
 * about a message depends on the value of DSAplication.date.
 */
package com.galbetor.hshome.server;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galbetor.hshome.DSAplication;
import com.galbetor.hshome.MessageActivity;
import com.galbetor.hshome.R;
import com.galbetor.hshome.info.ListInfo;
import com.galbetor.hshome.info.MessageInfo;
import com.galbetor.hshome.utils.CheckerNetWork;
import com.galbetor.hshome.utils.DateUtilImpl;
import com.galbetor.hshome.utils.FormatJsonImp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TcpServer {
	public static String fail;
	public static String name;
	/**
	 * Server endpoint used by every connect attempt; there is no way to change it at run time.
	 */
	private static final String ip = "203.0.113.10";
	private static final int port = 5060;
	private Socket mySocket = null;
	/**
	 * Set when a connect attempt fails or the receive loop ends; the reconnect timer only calls
	 * connect while it is true and clears it after a success.
	 */
	private boolean messageFlag = false;
	private boolean checkFlag = false;
	/**
	 * Checked on each heartbeat tick; false skips sending without stopping the timer.
	 */
	public boolean heartFlag = true;
	private Thread myThread = null;
	private OutputStream os;
	private BufferedReader bufferedReader = null;
	/**
	 * Line currently being handled by the receive loop; splitStr reads it to look for the image
	 * and voice end markers.
	 */
	private String Strmes = "";
	/**
	 * Buffer for a multi-line image or voice payload, built from the header's content plus each
	 * following line until an end marker arrives.
	 */
	private String img = "";
	/**
	 * True while a payload is being collected; lines that match no header are then appended to img
	 * instead of being checked for the '###' form.
	 */
	private boolean receiveImg = false;
	private boolean receiveVoice = false;

	public TcpServer(Context context) {
		this.context = context;
	}

	/**
	 * Writes one line in UTF-8, adding CRLF unless the text already ends with it, so "abc" goes
	 * out as "abc\r\n". The send flag in DSAplication.date is false during the write and true
	 * after the flush; if the write throws, it stays false and the method returns false. connect
	 * must have created the socket first, because only IOException is caught.
	 */
	public boolean send(String write) {
		try {
			if (mySocket.isConnected()) {
				DSAplication.date.setSend(false);
				os = mySocket.getOutputStream();
				if (write.endsWith("\r\n")) {
					os.write(write.getBytes("UTF-8"));
				} else {
					os.write((write + "\r\n").getBytes("UTF-8"));
				}
				os.flush();
				DSAplication.date.setSend(true);
				System.out.println("输出连接");
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@SuppressLint("SimpleDateFormat")
	private String getDate() {
		// The pattern gives 19 characters, so updateString pads it with one space to fill the
		// 20-character time field.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}

	/**
	 * 返回此Socket
	 */
	public Socket receiveSocket() {
		return this.mySocket;
	}

	/**
	 * 设置心跳标志位
	 * 
	 * @param heartFlag
	 */
	public void setHeartFlag(boolean heartFlag) {
		this.heartFlag = heartFlag;
	}

	/**
	 * 在字符串末尾补空格直到达到指定长度
	 * 
	 * @param text
	 * @param lenth
	 * @return 补齐后的字符串
	 */
	public String updateString(String text, int lenth) {
		// Appends one space per pass; text already at or over the length comes back unchanged, so
		// updateString("ab", 5) gives "ab   " and updateString(" ", 10) gives ten spaces.
		while (text.length() < lenth) {
			text = text + " ";
		}
		return text;
	}

	/**
	 * Receives chat-screen updates with what 0 (the raw text line), 2 ("time--path" of an image)
	 * or 3 ("time--path--date" of a voice clip); it must be set before a message arrives for the
	 * open chat.
	 */
	private Handler handler;

	/**
	 * 设置聊天界面的Handler
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Only sent an empty message, when DSAplication.date holds "1".
	 */
	private Handler listHandler;

	public void setListHandler(Handler handler) {
		this.listHandler = handler;
	}

	/**
	 * Only sent an empty message, when DSAplication.date holds "2".
	 */
	private Handler messageHandler;

	public void setMessageHandler(Handler handler) {
		this.messageHandler = handler;
	}

	/**
	 * 连接服务器，成功后启动接收线程
	 * 
	 * @return 是否连接成功
	 */
	public boolean connect() {
		InetSocketAddress socketAddress = null;
		socketAddress = new InetSocketAddress(ip, port);
		// A new Socket is made on each attempt, so after a reconnect receiveSocket returns the new
		// one.
		this.mySocket = new Socket();
		try {
			// Waits at most 10 seconds; on failure messageFlag is set so a running reconnect timer
			// will try again.
			mySocket.connect(socketAddress, 10000);

		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("服务器连接失败,正在重连。。。");
			messageFlag = true;
			return false;
		}
		// The receive thread starts only after the connection succeeds; it sends the login lines
		// and then blocks on reads.
		myThread = new Thread(mRunnable);
		myThread.start();
		return true;
	}

	public Timer mTimer;
	public Timer mTimerheart;

	public void timer() {
		// Each call makes a new Timer that ticks every 5 seconds after a 5-second delay.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				System.out.println("正在检测网络重中" + DSAplication.checknet);
				// The && chain calls connect only when a network is present and a retry is
				// pending; on success the timer cancels itself, and the new receive thread
				// restarts the heartbeat.
				if (CheckerNetWork.getCheckerNetWorkIf().getwork(context) != CheckerNetWork.NONE && messageFlag && connect()) {
					messageFlag = false;
					Log.d("img","重新连接成功---------");
					mTimer.cancel();

				}
				// Runs on every tick, including the one that just reconnected, setting
				// DSAplication.checknetwork from the current socket's isConnected result.
				if (!mySocket.isConnected()){
					DSAplication.checknetwork=true;
				}else{
					DSAplication.checknetwork=false;
				}
				
			}
		}, 5000, 5000);
	}

	public void timerHeart() {
		// Sends every 10 seconds after a 10-second delay; the receive loop cancels this timer when
		// it fails, and each successful connect starts a new one.
		mTimerheart = new Timer();
		mTimerheart.schedule(new TimerTask() {

			@Override
			public void run() {
				String message = null;
				if (heartFlag) {
					// Same layout as the login line, but with twenty spaces in the time field.
					message = DSAplication.HEARTBEAT + " " + DSAplication.getUserInfo().getUserId() + updateString(" ", 10) + updateString(" ", 20)
							+ updateString(DSAplication.getServer(), 40);
					send(message);
				}

			}
		}, 10000, 10000);
	}

	/**
	 * Body of the receive thread: the two startup lines are sent first, then the heartbeat starts,
	 * then lines are read until an exception ends the loop.
	 */
	public Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				System.out.println("11111111111111111111");
				os = mySocket.getOutputStream();
				String message = null;
				String officeMessage = null;
				// Layout: type, one space, the user id unpadded, ten spaces, the time padded to 20
				// and the server padded to 40.
				message = DSAplication.LOGINMSG + " " + DSAplication.getUserInfo().getUserId() + updateString(" ", 10) + updateString(getDate(), 20)
						+ updateString(DSAplication.getServer(), 40);
				officeMessage = DSAplication.OFFICEMESSAGE + " " + DSAplication.getUserInfo().getUserId() + updateString(" ", 10) + updateString(getDate(), 20)
						+ updateString(DSAplication.getServer(), 40);
				send(message);
				send(officeMessage);
				heartFlag = true;
				timerHeart();
				// Reads with the platform default charset, while send writes UTF-8.
				bufferedReader = new BufferedReader(new InputStreamReader(mySocket.getInputStream()));
				while (true) {
					if (!mySocket.isClosed()) {
						if (mySocket.isConnected()) {
							if (!mySocket.isInputShutdown()) {
								// Blocks until a full line arrives. At end of stream readLine
								// returns null and trim throws, which, like any read error, leaves
								// the loop through the catch block.
								Strmes = bufferedReader.readLine().trim();
								if (Strmes != null) {
									System.out.println("收到的字符串：" + Strmes);
									System.out.println(Strmes.startsWith("50"));
									// 报文头：4位类型 + 6位ID + 10位姓名 + 20位时间，其后为内容
									String msg = Strmes.substring(0, 4).trim();
									System.out.println("接收到的数据" + Strmes.substring(0, 4));
									// Types are tested in order: text, image header, voice header,
									// the 5008 form, continuation of a pending payload, then the
									// '###' wrapped form.
									if (msg.equals(DSAplication.LOGINRT)) {
										// 无需处理

									} else if (msg.equals(DSAplication.SENDMSGRT)) {// 消息为文字
																	// 数据存数据库
										String id = Strmes.substring(4, 10).trim();
										String name = Strmes.substring(10, 20).trim();
										String time = Strmes.substring(20, 40).trim();
										String type = "true";
										String content = Strmes.substring(40, Strmes.length());
										System.out.println("头" + msg + " " + "ID:" + id + " " + "姓名：" + name + " " + "时间：" + time + " " + "内容："
												+ content + " ");
										// Stored with msgImage "0"; image and voice rows in
										// splitStr use "1" and "2".
										keepDb(id, name, time, content, type, "0");
										List<ListInfo> list;
										// A null result starts the unread count at 1; otherwise
										// the first row's count is raised by one, so a stored
										// count of 3 becomes 4.
										list = DSAplication.dbHepler.findListByUserID(id);
										if (list != null) {
											keepListDb(id, name, time, content, "0", list.get(0).getListCount() + 1);
										} else {
											keepListDb(id, name, time, content, "0", 1);
										}

										// DSAplication.date picks who is told: "0" notifies; the
										// sender's own id means that chat is open, so its list row
										// is reset to status "1" and count 0 and the raw line goes
										// to handler with what 0; "1" and "2" poke the list and
										// message handlers; any other value notifies. keepCount
										// runs in every case except the open chat.
										if (DSAplication.date.get().equals("0")) {
											getNotification(name, id);
											keepCount();
										} else if (DSAplication.date.get().equals(id)) {
											ListInfo info = new ListInfo(id, name, content, time, "1", 0);
											DSAplication.dbHepler.update(info);
											Message messages = new Message();
											messages.obj = Strmes;
											messages.what = 0;
											handler.sendMessage(messages);
										} else if (DSAplication.date.get().equals("1")) // 根据标志位来判断当前更新后台的是消息列表派
										// 还是具体跟谁聊天的activity
										// 还是发出声音
										{
											listHandler.sendMessage(Message.obtain());
											keepCount();
										} else if (DSAplication.date.get().equals("2")) {
											keepCount();
											messageHandler.sendMessage(Message.obtain());
										} else {
											getNotification(name, id);
											keepCount();
										}

									}

									else if (msg.endsWith("5011")) // 图片部分
									{
										// A new image header drops any half-collected payload and
										// starts from the content after the 40-character header;
										// splitStr runs at once in case the end marker is already
										// on this line.
										img = "";
										receiveImg = true;
										System.out.println("图片+" + Strmes);
										imgId = Strmes.substring(4, 10).trim();
										imgName = Strmes.substring(10, 20).trim();
										imgTime = Strmes.substring(20, 40).trim();
										imgType = "true";
										imgContent = Strmes.substring(40, Strmes.length());
										img += imgContent;
										System.out.println("截取：" + img.length());
										splitStr();
									} else if (msg.endsWith(DSAplication.RECEIVESOUND)) {
										// Voice headers reuse img and receiveImg, so an image and
										// a voice payload cannot be collected at the same time.
										img = "";
										receiveImg = true;
										System.out.println("图片+" + Strmes);
										voiceId = Strmes.substring(4, 10).trim();
										System.out.println("图片+" + voiceId);
										voiceName = Strmes.substring(10, 20).trim();
										System.out.println("图片+" + voiceName);
										voiceTime = Strmes.substring(20, 40).trim();
										System.out.println("图片+" + voiceTime);
										voiceType = "true";
										// Voice lines carry a three-character field at columns 40
										// to 43 before the content; it is kept with the stored
										// path and in the handler message.
										voiceDate = Strmes.substring(40, 43).trim();
										voiceContent = Strmes.substring(43, Strmes.length());
										img += voiceContent;
										splitStr();
										
										System.out.println("截取：" + voiceContent);
									} else if (msg.equals("5008")) {
										// This form has a 22-character time field, so content
										// starts at column 42 rather than 40.
										String id = Strmes.substring(4, 10).trim();
										String name = Strmes.substring(10, 20).trim();
										String time = Strmes.substring(20, 42).trim();
										String type = "true";
										String content = Strmes.substring(42, Strmes.length());
										System.out.println("头" + msg + " " + "ID:" + id + " " + "姓名：" + name + " " + "时间：" + time + " " + "内容："
												+ content + " ");
										keepDb(id, name, time, content, type, "0");
										List<ListInfo> list;
										list = DSAplication.dbHepler.findListByUserID(id);
										if (list != null) {
											keepListDb(id, name, time, content, "0", list.get(0).getListCount() + 1);
										} else {
											keepListDb(id, name, time, content, "0", 1);
										}

										if (DSAplication.date.get().equals("0")) {
											getNotification(name, id);
											keepCount();
										} else if (DSAplication.date.get().equals(id)) {
											ListInfo info = new ListInfo(id, name, content, time, "1", 0);
											DSAplication.dbHepler.update(info);
											Message messages = new Message();
											messages.obj = Strmes;
											messages.what = 0;
											handler.sendMessage(messages);
										} else if (DSAplication.date.get().equals("1")) // 根据标志位来判断当前更新后台的是消息列表派
										// 还是具体跟谁聊天的activity
										// 还是发出声音
										{
											listHandler.sendMessage(Message.obtain());
											keepCount();
										} else if (DSAplication.date.get().equals("2")) {
											keepCount();
											messageHandler.sendMessage(Message.obtain());
										} else {
											getNotification(name, id);
											keepCount();
										}
									}

									else if (receiveImg) {

										// Lines reach here only when their first four characters
										// matched none of the headers above; each is appended raw
										// and then checked for an end marker.
										img += Strmes;
										splitStr();
									}

									else if (Strmes.contains("###")) {
										// Keeps the text after the first "####" up to any next one
										// and reads the usual header from it; only the plain text
										// and image types are handled in this form.
										Strmes = Strmes.split("####")[1];
										String msgs = Strmes.substring(0, 4).trim();
										if (msgs.equals(DSAplication.SENDMSGRT)) {
											String id = Strmes.substring(4, 10).trim();
											String name = Strmes.substring(10, 20).trim();
											String time = Strmes.substring(20, 40).trim();
											String type = "true";
											String content = Strmes.substring(40, Strmes.length());
											System.out.println("头" + msg + " " + "ID:" + id + " " + "姓名：" + name + " " + "时间：" + time + " " + "内容："
													+ content + " ");
											keepDb(id, name, time, content, type, "0");
											List<ListInfo> list;
											list = DSAplication.dbHepler.findListByUserID(id);
											if (list != null) {
												keepListDb(id, name, time, content, "0", list.get(0).getListCount() + 1);
											} else {
												keepListDb(id, name, time, content, "0", 1);
											}

											if (DSAplication.date.get().equals("0")) {
												getNotification(name, id);
												keepCount();
											} else if (id.equals(DSAplication.date.get())) {
												ListInfo info = new ListInfo(id, name, content, time, "1", 0);
												DSAplication.dbHepler.update(info);
												Message messages = new Message();
												messages.obj = Strmes;
												messages.what = 0;
												handler.sendMessage(messages);
											} else if (DSAplication.date.get().equals("1")) // 根据标志位来判断当前更新后台的是消息列表派
											// 还是具体跟谁聊天的activity
											// 还是发出声音
											{
												listHandler.sendMessage(Message.obtain());
												keepCount();
											} else if (DSAplication.date.get().equals("2")) {
												keepCount();
												messageHandler.sendMessage(Message.obtain());
											} else {
												getNotification(name, id);
												keepCount();
											}

										} else if (msgs.endsWith("5011")) // 图片部分
										{
											img = "";
											receiveImg = true;
											System.out.println("图片+" + Strmes);
											imgId = Strmes.substring(4, 10).trim();
											imgName = Strmes.substring(10, 20).trim();
											imgTime = Strmes.substring(20, 40).trim();
											imgType = "true";
											imgContent = Strmes.substring(40, Strmes.length());
											img += imgContent;
											System.out.println("截取：" + img.length());
											splitStr();
										}

									}
								}
							}
						}

					}
				}
			} catch (Exception e) {
				System.out.println(e.toString());
				// Stops heartbeats on the dead connection; messageFlag lets the reconnect timer
				// below call connect.
				mTimerheart.cancel();
				checkFlag = true;
				messageFlag = true;
				// closeTcp closed the socket: no reconnect
				if (!mySocket.isClosed()) {
					timer();
				}
				System.out.println("......");

			}

		}
	};

	private String fileName = "example_java.txt";

	/**
	 * Finishes a payload when the current line holds an end marker, "---" for an image or "%%%"
	 * for voice; only the text before the first marker is kept. Lines without a marker leave img
	 * growing.
	 */
	private void splitStr() {
		if (Strmes.contains("---")) { // 图片部分
			receiveImg = false;
			System.out.println("图片字符串长度：" + img.substring(0, img.length() - 3).length());
			img = img.split("---")[0];
			// The collected text becomes a Bitmap, which is written as PNG at quality 100 under
			// the user's image folder in external storage.
			Bitmap bitmaps = FormatJsonImp.getFormatJson().getBitmapFromByte(img);
			String PATH = Environment.getExternalStorageDirectory() + "/android/data/com.galbetor.hshome/"
					+ DSAplication.getUserInfo().getUserId() + "/image/" + getPhotoFileName();
			File filename = new File(PATH);
			// Creates the folder when missing; if the stream cannot be opened, writing is skipped
			// but the path is still stored and reported.
			filename.getParentFile().mkdirs();
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(filename);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (fOut != null) {
				// 把位图输出到指定的文件中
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
			// Image rows keep the file path as content, while the list row shows the fixed image
			// label.
			keepDb(imgId, imgName, imgTime, PATH, imgType, "1");
			List<ListInfo> list;
			list = DSAplication.dbHepler.findListByUserID(imgId);
			if (list != null) {
				keepListDb(imgId, imgName, imgTime, "图片", "0", list.get(0).getListCount() + 1);
			} else {
				keepListDb(imgId, imgName, imgTime, "图片", "0", 1);
			}
			if (DSAplication.date.get() == "0") {
				getNotification(imgName, imgId);
				keepCount();
			} else if (imgId.equals(DSAplication.date.get())) {
				ListInfo info = new ListInfo(imgId, imgName, "图片", imgTime, "1", 0);
				DSAplication.dbHepler.update(info);
				Message messages = new Message();
				messages.obj = imgTime + "--" + PATH;
				messages.what = 2;
				handler.sendMessage(messages);
			} else if (DSAplication.date.get().equals("1")) // 根据标志位来判断当前更新后台的是消息列表派
			// 还是具体跟谁聊天的activity
			// 还是发出声音
			{
				listHandler.sendMessage(Message.obtain());
				keepCount();
			} else if (DSAplication.date.get().equals("2")) {
				keepCount();
				messageHandler.sendMessage(Message.obtain());
			} else {
				getNotification(imgName, imgId);
				keepCount();
			}
			img = "";
			System.out.println("img:" + img);
		} else if (Strmes.contains("%%%")) {// 语音部分
			receiveImg = false;
			System.out.println("图片字符串长度：" + img.substring(0, img.length() - 3).length());
			img = img.split("%%%")[0];
			// The raw text also goes to the private file named by fileName, replacing its earlier
			// contents.
			save(img);
			String PATH = Environment.getExternalStorageDirectory() + "/android/data/com.galbetor.hshome/"
					+ DSAplication.getUserInfo().getUserId() + "/voice/" + getVoiceFileName();
			// The collected text is decoded into the voice file; the stored content is
			// "path--field", using the three-character field from the header.
			FormatJsonImp.getFormatJson().decoderBase64File(img, PATH);
			keepDb(voiceId, voiceName, voiceTime, PATH + "--" + voiceDate, voiceType, "2");
			List<ListInfo> list;
			list = DSAplication.dbHepler.findListByUserID(voiceId);
			if (list != null) {
				keepListDb(voiceId, voiceName, voiceTime, "语音", "0", list.get(0).getListCount() + 1);
			} else {
				keepListDb(voiceId, voiceName, voiceTime, "语音", "0", 1);
			}

			if (DSAplication.date.get() == "") {
				getNotification(voiceName, voiceId);
				keepCount();
			} else if (voiceId.equals(DSAplication.date.get())) {
				ListInfo info = new ListInfo(voiceId, voiceName, "语音", voiceTime, "1", 0);
				DSAplication.dbHepler.update(info);
				Message messages = new Message();
				messages.obj = voiceTime + "--" + PATH + "--" + voiceDate;
				messages.what = 3;
				handler.sendMessage(messages);
			} else if (DSAplication.date.get().equals("1")) // 根据标志位来判断当前更新后台的是消息列表派
			// 还是具体跟谁聊天的activity
			// 还是发出声音
			{
				listHandler.sendMessage(Message.obtain());
				keepCount();
			} else if (DSAplication.date.get().equals("2")) {
				keepCount();
				messageHandler.sendMessage(Message.obtain());
			} else {
				getNotification(voiceName, voiceId);
				keepCount();
			}

			img = "";
		}
	}

	/**
	 * Names have one-second resolution, so two images finished within the same second share a
	 * path.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	private String getVoiceFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'VOICE'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".wav";
	}

	// 接受消息部分

	public String imgType;
	public String imgId;
	public String imgName;
	public String imgTime;

	public String imgContent;

	public String voiceType;
	public String voiceId;
	public String voiceName;
	public String voiceTime;
	public String voiceDate;
	public String voiceContent;
	/**
	 * Static, so every instance shares the last notification objects built by getNotification.
	 */
	public static Notification messageNotification = null;
	public static PendingIntent messagePendingIntent = null;
	public static NotificationManager messageNotificatioManager = null;
	public static Intent messageIntent = null;

	/**
	 * Closing the socket makes the blocked readLine throw, so the receive thread ends in its catch
	 * block, where isClosed is true and no reconnect timer starts. Nothing happens unless the
	 * socket is connected and the receive thread is still alive.
	 */
	@SuppressLint("SimpleDateFormat")
	public void closeTcp() {
		try {
			if (mySocket != null && mySocket.isConnected()) {
				if (myThread != null && myThread.isAlive()) {
					mySocket.close();
					myThread.interrupt();

				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts one new message row on every call; callers pass "0", "1" or "2" as msgImage for
	 * text, image or voice.
	 */
	public void keepDb(String msgId, String msgName, String msgTime, String msgContent, String msgType, String msgImage) {
		MessageInfo infoDb = new MessageInfo();
		infoDb.setMsgId(msgId);
		infoDb.setMsgName(msgName);
		infoDb.setMsgTime(msgTime);
		infoDb.setMsgContent(msgContent);
		infoDb.setMsgType(msgType);
		infoDb.setMsgImage(msgImage);
		DSAplication.dbHepler.insertUser(infoDb);
	}

	/**
	 * listType fills the status field; every caller here passes "0", and listCount is the unread
	 * count worked out by the caller.
	 */
	public void keepListDb(String listId, String listName, String listDate, String listContent, String listType, int listCount) {
		ListInfo infoDb = new ListInfo();
		infoDb.setListId(listId);
		infoDb.setListName(listName);
		infoDb.setListDate(listDate);
		infoDb.setListContent(listContent);
		infoDb.setListStatus(listType);
		infoDb.setListCount(listCount);
		DSAplication.dbHepler.insertList(infoDb);

	}

	/**
	 * Every call reuses notification id 1000, so a newer notification replaces the older one.
	 * Request code 0 with FLAG_UPDATE_CURRENT makes the shared PendingIntent carry the latest
	 * sender's name and id into MessageActivity.
	 */
	public void getNotification(String strName, String strId) {// 得到通知栏
		// 新建状态栏通知
		messageNotification = new Notification();
		// 设置通知在状态栏显示的图标
		messageNotification.icon = R.drawable.fire_flower;
		// 设置通知在状态栏显示的文字
		messageNotification.tickerText = "新消息";
		// 通知时发出的默认声音
		messageNotification.defaults = Notification.DEFAULT_SOUND;
		// 获取通知管理器
		messageNotificatioManager = (NotificationManager) (context.getSystemService(context.NOTIFICATION_SERVICE));
		// 点击通知后实现的意图 上下文，Class
		messageIntent = new Intent(Intent.ACTION_MAIN);
		messageIntent.putExtra("name", strName);
		messageIntent.putExtra("id", strId);
		messageIntent.setClass(context, MessageActivity.class);
		messagePendingIntent = PendingIntent.getActivity(context, 0, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		messageNotification.setLatestEventInfo(context, "新消息", strName + "发来消息", messagePendingIntent);
		// 发出通知
		messageNotificatioManager.notify(1000, messageNotification);
	}

	private Context context;

	/**
	 * MODE_PRIVATE replaces the file's contents each time, getBytes uses the platform default
	 * charset, and errors are only printed.
	 */
	private void save(String content) {
		try {
			FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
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

	/**
	 * Reads the stored counter and writes it back one higher, so a value of 4 becomes 5.
	 */
	private void keepCount() {
		int i = DateUtilImpl.getDateUtil().getDate(context);
		DateUtilImpl.getDateUtil().keepDate(i + 1, context);
	}
}
