/*
 * Receives video messages over a TCP connection, stores them and alerts the user. initDate starts
 * a TCPSocketConnect_vid on its own thread, and that object calls back tcp_connected, tcp_receive
 * and tcp_disconnect here. On connect this class sends a fixed-width login line and tells the chat
 * screen through handler; timerHeart sends a heartbeat every minute while heartFlag is set. A
 * frame whose first four characters match DSAplication.RECEIVEVIDEO is cut into sender fields and
 * payload, and splitStr then writes the video and thumbnail files, saves database rows and picks
 * which handler or notification to trigger. The handlers must be set before events arrive, and
 * send needs initDate to have run.
 */
package com.galbetor.hshome.server;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.galbetor.hshome.DSAplication;
import com.galbetor.hshome.MessageActivity;
import com.galbetor.hshome.R;
import com.galbetor.hshome.info.ListInfo;
import com.galbetor.hshome.info.MessageInfo;
import com.galbetor.hshome.utils.DateUtilImpl;
import com.galbetor.hshome.utils.FormatJsonImp;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TCPSocketVedio implements TCPSocketCallback_vid {

	/**
	 * Created in initDate; send and stopTcp go through it, so it must exist before either is
	 * called.
	 */
	TCPSocketConnect_vid connect;

	private BufferedReader bufferedReader = null;
	/**
	 * Last received frame decoded as UTF-8; splitStr checks it for the >-< terminator.
	 */
	private String Strmes = "";
	/**
	 * Payload of the current video frame; splitStr cuts it at >-< and then at :: into thumbnail
	 * and video base64.
	 */
	private String img = "";
	private boolean messageFlag = false;
	private boolean checkFlag = false;
	private boolean receiveImg = false;
	private boolean receiveVoice = false;
	/**
	 * Read on each heartbeat tick; false only skips sending, the timer keeps running.
	 */
	public boolean heartFlag = true;
	/**
	 * Private app file that save overwrites with each complete payload.
	 */
	private String fileName = "sample_java.txt";
    private Context context;
	private Handler handler;
	private Handler listHandler;
	private Handler messageHandler;

	// 通知
	public static Notification messageNotification = null;
	/**
	 * Static and replaced on every getNotification call, so they always refer to the latest
	 * notification.
	 */
	public static PendingIntent messagePendingIntent = null;
	public static NotificationManager messageNotificatioManager = null;
	public static Intent messageIntent = null;
	private String msgId;
	
	 
	/**
	 * Created by timerHeart and cancelled on disconnect; a cancelled java.util.Timer cannot take
	 * new tasks, so timerHeart builds a fresh one each time.
	 */
	public Timer mTimerheart;
	
	
	public TCPSocketVedio(Context context) {
		this.context = context;
	}
	
	public void timerHeart(){
		mTimerheart = new Timer();
		// First heartbeat after 60 s, then every 60 s: HEARTBEAT code, user id, blank fields
		// padded to 10 and 20, and the server padded to 40.
		mTimerheart.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if(heartFlag){
				String strSend = DSAplication.HEARTBEAT + " "+DSAplication.getUserInfo().getUserId()+updateString(" ",10)+updateString(" ",20)
						+ updateString(DSAplication.getServer(),40);
				send(strSend);
				}
			}
		}, 60000, 60000);
	}
	
	@Override
	public void tcp_connected() {
		System.out.println("视频连接成功");
		// Login line: code, space, user id, name padded to 10, timestamp padded to 20, server
		// padded to 40; updateString never truncates, so a longer value shifts the later fields.
		String strSend = DSAplication.LOGINMSGVEDIO + " "
				+ DSAplication.getUserInfo().getUserId()
				+ updateString(DSAplication.getUserInfo().getUserName(), 10)
				+ updateString(getDate(), 20)
				+ updateString(DSAplication.getServer(),40);
		
		send(strSend);
		DSAplication.date.setSend(true);
		// Only when the chat screen is on top is handler told, with what 4 and "false";
		// tcp_disconnect sends "true" with the same code.
		if(getRunningActivityName().equals("com.galbetor.hshome.chat.ChatActivity")){
			Message messages = new Message();
			messages.obj="false";
			messages.what = 4;
			handler.sendMessage(messages);
		}
	}

	public String videoId;
	public String videoName;
	public String videoTime;
	public String videoType;
	public String videoConten;
	
	@Override
	public void tcp_receive(byte[] receiveData) {
		// 接收信息
		try {
			Strmes = new String(receiveData, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		System.out.println("收到视频数据："+Strmes);
		// The command is the first four characters, so a frame must be at least four characters
		// long.
		String status = Strmes.substring(0, 4).trim();
		System.out.println("接收到的数据"+Strmes.substring(0, 4));
		
		if(status.equals(DSAplication.RECEIVEVIDEO)){
			// img is cleared on every video frame, so a payload must arrive whole in one frame to
			// be saved.
			img = "";
			receiveImg = true;
			// Fixed columns: 4–9 sender id, 10–19 name, 20–39 time, 40 onward payload; e.g. an id
			// column of "12    " trims to "12".
			videoId = Strmes.substring(4, 10).trim();
			videoName = Strmes.substring(10, 20).trim();
			videoTime = Strmes.substring(20, 40).trim();
			videoType = "true";
			videoConten = Strmes.substring(40, Strmes.length());
			img += videoConten;
			splitStr();
		}
	}

	@Override
	public void tcp_disconnect() {
		System.out.println("视频连接失败");
		// Marks the channel unusable and stops the heartbeat timer.
		DSAplication.date.setSend(false);
		if(mTimerheart!=null){
			mTimerheart.cancel();
		}
		if(getRunningActivityName().equals("com.galbetor.hshome.chat.ChatActivity")){
			Message messages = new Message();
			messages.obj="true";
			messages.what = 4;
			handler.sendMessage(messages);
		}
	}
	
	public void setHeartFlag(boolean heartFlag) {
		this.heartFlag = heartFlag;
	}

	/**
	 * Right-pads with spaces up to intLength, e.g. ("ab", 5) gives "ab   "; strings that are
	 * already that long or longer are returned unchanged.
	 */
	public String updateString(String msgStr, int intLength) {
		if (msgStr.length() < intLength) {
			while (msgStr.length() < intLength) {
				msgStr = msgStr + " ";
			}
		}
		return msgStr;
	}

	// 初始化
	public void initDate() {
		connect = new TCPSocketConnect_vid(this);
		// Host comes from the hshome.video.host system property, falling back to the built-in
		// default; the port is fixed at 5060.
		connect.setAddress(System.getProperty("hshome.video.host", "203.0.113.10"), 5060);
		new Thread(connect).start();
	}

	// 断开连接
	public void stopTcp() { 
		if (connect != null) {
			connect.disconnect();
		}
	}

	// 设置handler
	public void setHandler(Handler hanlder) {
		this.handler = hanlder;
	}

	public void setListHandler(Handler hanlder) {
		this.listHandler = hanlder;
	}

	public void setMessageHandler(Handler hanlder) {
		this.messageHandler = hanlder;
	}

	// 发送信息
	public void send(String info) {
		// Every outgoing line ends in CRLF and is encoded with the platform default charset.
		connect.write((info + "\r\n").getBytes());	
	}

	// 获取图片名称
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmssSS");
		return dateFormat.format(date) + ".jpg";
	}
	// 获取语音名称
	private String getVoiceFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'VOICE'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".wav";
	}

	// 获取当前时间
	private String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
		return sdf.format(new Date());// new Date()为获取当前系统时间
	}

	/**
	 * stag goes into the message type and type into the image field; splitStr passes "true" and
	 * "3" for video.
	 */
	public void keepDb(String seqid, String sname, String stime,
			String scontent, String stag, String type) {
		MessageInfo msg = new MessageInfo();
		msg.setMsgId(seqid);
		msg.setMsgName(sname);
		msg.setMsgTime(stime);
		msg.setMsgContent(scontent);
		msg.setMsgType(stag);
		msg.setMsgImage(type);
		DSAplication.dbHepler.insertUser(msg);
	}

	public void keepListDb(String msgId, String msgName, String msgDate,
			String msgContent, String msgStatus, int listCount) {
		ListInfo msgInfo = new ListInfo();
		msgInfo.setListId(msgId);
		msgInfo.setListName(msgName);
		msgInfo.setListDate(msgDate);
		msgInfo.setListContent(msgContent);
		msgInfo.setListStatus(msgStatus);
		msgInfo.setListCount(listCount);
		DSAplication.dbHepler.insertList(msgInfo);
	}

	/**
	 * Opens MessageActivity with name and id extras; the fixed id 1000 makes each notification
	 * replace the last, and FLAG_UPDATE_CURRENT refreshes the extras of the existing
	 * PendingIntent.
	 */
	public void getNotification(String name, String id) {
		messageNotification = new Notification();
		// 设置通知彩的图标，通知显示时状态栏中的小图标
		messageNotification.icon = R.drawable.fire_flower;

		messageNotification.tickerText = "新消息";
		// 设置通知默认的声音
		messageNotification.defaults = Notification.DEFAULT_SOUND;

		// 获得系统 的通知服务
		messageNotificatioManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 将要发送的通知和自己要绑定定一个Intent对象上
		messageIntent = new Intent(Intent.ACTION_MAIN);
		messageIntent.putExtra("name", name);
		messageIntent.putExtra("id", id);
		messageIntent.setClass(context, MessageActivity.class);
		messagePendingIntent = PendingIntent.getActivity(context, 0,
				messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		messageNotification.setLatestEventInfo(context, "新消息", name + "发来消息",
				messagePendingIntent);
		messageNotificatioManager.notify(1000, messageNotification);
	}

	private void splitStr() {
		// Nothing happens until the frame holds the >-< terminator.
		if (Strmes.contains(">-<")) {
			receiveImg = false;
			System.out.println("图片字符串长度："+img.substring(0, img.length()-3).length());
			// Keeps the text before the first >-<, laid out as thumbnail::video; e.g.
			// "AAA::BBB>-<" gives thumbnail AAA and video BBB.
			img = img.split(">-<")[0];//图片数据内容
			save(img);
			
			// 保存到本地sd卡
			String imgUrl = Environment.getExternalStorageDirectory() + "/android/data/com.galbetor.hshome/"
					+ DSAplication.getUserInfo().getUserId() + "/video/"
					+ getVideoFileName(); 
			// The video file sits under external storage in a per-user video folder, named by
			// getVideoFileName.
			FormatJsonImp.getFormatJson().decoderBase64File(img.split("::")[1], imgUrl);
			String thumUrl = Environment.getExternalStorageDirectory().getAbsolutePath() + "/android/data/com.galbetor.hshome/"
					+ DSAplication.getUserInfo().getUserId() + "/video/"
					+ getVideoThume();
			// The literal text "null" in the thumbnail slot means no thumbnail is written, though
			// thumUrl is still stored.
			if(!img.split("::")[0].equals("null")){
				FormatJsonImp.getFormatJson().decoderBase64File(img.split("::")[0],thumUrl);
			}
			
			
			// Both paths are stored together as imgUrl:thumUrl in the message content.
			keepDb(videoId, videoName, videoTime, imgUrl+":"+thumUrl, "true", "3");
			List<ListInfo> list = DSAplication.dbHepler
					.findListByUserID(videoId);
			// Raises the unread count of this sender's list row by one, or starts it at 1 when
			// findListByUserID returns null.
			if (list != null) {
				keepListDb(videoId, videoName, videoTime, "视频", "0",
						list.get(0).getListCount() + 1);
			} else {
				keepListDb(videoId, videoName, videoTime, "视频", "0", 1);
			}

			// DSAplication.date selects the alert: "0" notifies and counts; the sender id resets
			// the row to count 0 and posts what 5 with time--paths to handler; "1" counts and
			// pings listHandler; "2" counts and pings messageHandler; anything else counts and
			// notifies.
			if (DSAplication.date.get() == "0") {
				getNotification(videoName, videoId);
				keepCount();
			} else if (DSAplication.date.get().equals(videoId)) {
				ListInfo updata = new ListInfo(videoId, videoName, "视频",
						videoTime, "3", 0);
				DSAplication.dbHepler.update(updata);
				Message message = new Message();
				message.obj = videoTime+"--"+imgUrl+":"+thumUrl;
				message.what = 5;
				handler.sendMessage(message);
			} else if (DSAplication.date.get().equals("1")) {
				keepCount();
				listHandler.sendMessage(Message.obtain());
			} else if (DSAplication.date.get().equals("2")) {
				keepCount();
				messageHandler.sendMessage(Message.obtain());
			} else {
				keepCount();
				getNotification(videoName, videoId);
			}
			img="";
		}
	}
	
	// 获取图片名称
		private String getVideoThume() {
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"'VID'_yyyyMMdd_HHmmssSS");
			return dateFormat.format(date) + ".jpg";
		}
		
		private String getVideoFileName() {
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"'IMG'_yyyyMMdd_HHmmssSS");
			return dateFormat.format(date) + ".mp4";
		}
		
	/**
	 * 获取视频缩略图
	 * @param urlStr  视频地址
	 * @param type  MINI_KIND: 512 x 384，MICRO_KIND: 96 x 96
	 */
	private Bitmap getVideoThumbnail(String urlStr, int width, 
			int height, int type) {
        Bitmap b = ThumbnailUtils.createVideoThumbnail(urlStr, type);
        System.out.println("w"+b.getWidth());
        System.out.println("h"+b.getHeight());
        return ThumbnailUtils.extractThumbnail(b, width, height,
               ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
}
	
	private void save(String info) {
		try {
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				fos.write(info.getBytes());
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads the stored counter through DateUtilImpl and writes it back incremented by one.
	 */
	private void keepCount() {

		int num = DateUtilImpl.getDateUtil().getDate(context);
		num = num + 1;
		DateUtilImpl.getDateUtil().keepDate(num, context);
	}
	

	/**
	 * Class name of the top activity in the most recent task, used to tell whether the chat screen
	 * is showing.
	 */
	private String getRunningActivityName() {
		String runningActivity = "";
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager
				.getRunningTasks(1);
		runningActivity = runningTaskInfo.get(0).topActivity.getClassName();
		return runningActivity;
	}

}
