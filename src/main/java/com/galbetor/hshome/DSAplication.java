/*
 * Holds the app-wide state that every screen reads through static fields: the chat and video
 * socket objects, the database helper, the saved login preferences, the server base URL with the
 * page URLs built from it, and one shared message notification. onCreate fills these fields in
 * order, and most static helpers here need it to have run first, because getUserInfo,
 * clearUserInfo and getNotification use fields it sets. After a login stores a new server address
 * in the preferences, callers re-read it with getServer and pass it to initServer, which rebuilds
 * every page URL.
 */
package com.galbetor.hshome;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.galbetor.hshome.chat.ImageCache;
import com.galbetor.hshome.db.DBHandler;
import com.galbetor.hshome.db.DBinfo;
import com.galbetor.hshome.info.UserInfo;
import com.galbetor.hshome.server.TCPSocketServer;
import com.galbetor.hshome.server.TCPSocketVedio;
import com.galbetor.hshome.utils.DateUtilImpl;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registered as the Application, so Android creates it and calls onCreate before any activity
 * starts; that is where the static fields below get their values.
 */
public class DSAplication extends Application {

    public static ImageCache mImageCache;
    public static DSAplication instance = null;
    public static WifiManager wm = null;
    public static String[] vedio;
    public static TCPSocketServer tcp;
    /**
     * This runs at class load, before onCreate has opened the preferences, so getServer returns
     * null here; onCreate assigns it again once shareUsersp is set.
     */
    public static String SERVERURL = getServer();
    public static TCPSocketVedio ved;
    public static final String SERVERSTR = "server";
    public static DBinfo dbInfo;
    public static DBHandler dbHepler;
    public static SharedPreferences shareUsersp = null;
    public static boolean checknet = true;//首次登录检测网络状态使用
    public static boolean checknetwork = false;//是否能连接服务器
    public static final String NETERROR = "网络错误";//网络连接错误
    public static boolean userInfoChanged = false;//资料已修改
    public static String fail ;//错误提示
    /**
     * Replaced with the parsed login reply once a login succeeds; getUserInfo builds a separate
     * object from the saved preferences instead of returning this one.
     */
    public static UserInfo userInfo = new UserInfo();
    //存储登录信息
    public static final String SHAREDFERENCE_NAME = "hshome_com";
    /**
     * Keys in the SHAREDFERENCE_NAME preferences file; EnterActivity writes them after a
     * successful login, and getUserInfo and getServer read them back.
     */
    public static final String USERID = "userid";
    public static final String USERNAME = "username";
    public static final String USERTYPE = "type";
    public static final String USEREMAIL = "useremail";
    public static final String USERSERID = "userserid";
    public static final String USERPHOTO = "userphoto";
    public static final String TELPHONE ="telphone";
    public static final String USERURL = "userurl";
    /**
     * Message type codes for the socket protocol. Several replies below match a request with its
     * leading 1 changed to 5, for example LOGINMSG 1001 and LOGINRT 5001, or SENDVIDEO 1102 and
     * RECEIVEVIDEO 5102.
     */
    public static final String HEARTBEAT ="1006";//心跳问路
    public static final String LOGINMSG = "1001";  //登录
    public static final String LOGINOUT = "1003";//登出表
    public static final String REQUESTTEAINFOR = "1005"; //请求老师信息
    public static final String SENDMSG = "1002"; //学生表转发给老师
    public static final String GROUPNEWS = "1010"; //消息中心发送给学生
    public static final String OFFICEMESSAGE ="1008";//学校消息
    public static final String SENDIMAGE = "1011";//发送图片
    public static final String SENDSOUND ="1012";//发送语音
    public static final String GROUPIMAGE = "1013";//老师群发图片
    public static final String GROUPVOIDCE = "1014";
    public static final String SENDVEDIO = "2001";//请求视频
    public static final String APPENDVEDIO = "2004";//添加视频
    public static final String LOSEVEDIO = "2003"; //离开视频
    public static final String LOGINVEDIO = "2002"; //登录视频
    public static final String LOGINMSGVEDIO = "1101";//视频登录
    public static final String SENDVIDEO = "1102";  //学生发视频
    public static final String GROUPSVIDEO = "1103";//老师群发视频
    public static final String HEARTBEATRT = "5006";//心跳回应

    //返回结果
    public static final String LOGINRT = "5001"; //登录回复5001
    public static final String LOGINOUTRT ="5003";
    public static final String REQUESTTEAINFORRT = "5005";  //请求老师信息
    public static final String SENDMSGRT = "5002"; //消息 转发
    public static final String RECEIVESOUND = "5012"; //接收音频
    public static final String RECEIVEVIDEO = "5102";//接收老师视频

    /**
     * Values that tell a one-to-one message apart from an offline one or one sent to a whole
     * class.
     */
    public static final String PERSONTYPE = "person"; //单独发送
    public static final String OFFLINEYPE = "offline"; //离线信息
    public static final String CLASSTYPE = "class"; //群发送
    public static final String IMAGEBREAK ="-----------";
    public static String GETSERIFICATION ="http://app.portal.example/webapp/apps/YanZhen.ashx";
    public static String LOGINUSERURL="http://app.portal.example/webapp/apps/confirmation.ashx";
    //H5商城
    public static String INTERACTIONURL = SERVERURL+"/webapp/PurchaseGoods/Teainfor.aspx";
    // 校园活动
    public static String SCHNOTICEURL = SERVERURL+"/webapp/Announcement/Announcement.aspx";
    //添加校园活动
    public static String ADDSCHNOTICEURL = SERVERURL+"/webapp/Announcement/Apply.aspx";
    // 反馈
    public static String FEEDBACKURL = SERVERURL+"／webapp/Feedback/Feedbacklist.aspx";
    //添加反馈
    public static String ADDFEEDBACKURL = SERVERURL+"/webapp/Feedback/AddFeed.aspx";
    //信息编辑
    public static String EDITDATAURL = SERVERURL+"/webapp/apps/EditPersonalInformation.ashx";
    public static String GETPHOTOURL = SERVERURL+"/webapp/apps/lsuserph.ashx";
    public static List< Map<String ,Object> > list = new ArrayList<Map<String ,Object>>();

    //系统信息弹窗
    public static Intent messageIntent = null ;
    public static DateUtilImpl date = new DateUtilImpl();
    //校园活动与反馈信息通知
    public static Notification messageNotification = null;
    public static PendingIntent messagePendingIntent = null;
    public static NotificationManager	messageNotificatioManager = null;

    public static Handler handler ;

    public static final String HSCODE = "3.6";

    /**
     * 生成自己的Application
     * */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        tcp = new TCPSocketServer(this);
        ved = new TCPSocketVedio(this);
        mImageCache = new ImageCache();

        wm = (WifiManager) getSystemService(Context.WIFI_SERVICE); //无线管理器
        // Must be set before getServer and getUserInfo are called, because both read from this
        // preferences object.
        shareUsersp = getSharedPreferences(SHAREDFERENCE_NAME, Context.MODE_PRIVATE); //存储登录用户的数据
        // Now that the preferences are open, this yields the address saved by the last login, or
        // null if none has been saved yet.
        SERVERURL = getServer();
        dbHepler = new DBHandler(this);

        //通知栏初始
        messageNotification = new Notification();
        messageNotification.icon = R.drawable.ic_launcher;
        messageNotification.tickerText = "新消息";
        messageNotification.defaults = Notification.DEFAULT_SOUND;
        messageNotificatioManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        messageIntent = new Intent(this,MainActivity.class);
        // Request code 0 and no flags; tapping the notification opens MainActivity.
        messagePendingIntent = PendingIntent.getActivity(this, 0, messageIntent, 0);

        // name is still whatever getNotification last stored; getNotification sets this text again
        // with the sender before every notify.
        messageNotification.setLatestEventInfo(this, "新消息", name+"发来一条消息", messagePendingIntent);

        initImageLoader(getApplicationContext());
        // Rebuilds every page URL from the value just read, overwriting the ones that were built
        // from the class-load value.
        initServer(SERVERURL);


    }

    /**
     * Normally returns the object that onCreate stored; if called before that, it constructs a new
     * instance that has not gone through onCreate.
     */
    public static DSAplication getInstance() {
        if (instance == null) {
            instance = new DSAplication();
        }
        return instance;
    }

    public static String name;
    /**
     * Creates the cache lazily if the field is still null, so callers always receive a non-null
     * cache.
     */
    public ImageCache getImageCache() {
        if (mImageCache == null) {
            mImageCache = new ImageCache();
        }
        return mImageCache;
    }

    /**
     * Each URL is the server base followed by a fixed path; with base S, FEEDBACKURL becomes S +
     * "/webapp/Feedback/Feedbacklist.aspx". Call it again whenever the base changes, because the
     * fields are not updated any other way.
     */
    public static void initServer(String server) {
        INTERACTIONURL = server+"/webapp/PurchaseGoods/Teainfor.aspx";
        //消息
        SCHNOTICEURL= server+ "/webapp/Announcement/Announcement.aspx";
        //添加校园活动
        ADDSCHNOTICEURL=server+"/webapp/Announcement/Apply.aspx";
        // 反馈
        FEEDBACKURL=server+"/webapp/Feedback/Feedbacklist.aspx";
        //添加反馈
        ADDFEEDBACKURL=server+"/webapp/Feedback/AddFeed.aspx";
        //信息编辑
        EDITDATAURL=server+"/webapp/apps/EditPersonalInformation.ashx";
        GETPHOTOURL=server+"/webapp/apps/lsuserph.ashx";
    }

    /**
     * Uses the fixed id 1000, so each new message replaces the notification already shown instead
     * of adding another one. The from value is kept in name and becomes part of the notification
     * text.
     */
    public static void getNotification(String from){
        name = from;
        messageNotification.setLatestEventInfo(instance, "新消息", name+"发来一条消息", messagePendingIntent);
        messageNotificatioManager.notify(1000, messageNotification);
    }

    /**
     * Returns a fresh snapshot of the saved login each time it is called. Fields that were never
     * saved come back as empty strings, and the id as 0; EnterActivity treats an empty user name
     * as "not logged in".
     */
    public static UserInfo getUserInfo() {
        UserInfo user = new UserInfo();
        user.setUserTel(shareUsersp.getString(TELPHONE,""));
        user.setUserId(shareUsersp.getInt(USERID, 0));
        user.setUserName(shareUsersp.getString(USERNAME,""));
        user.setUserType(shareUsersp.getString(USERTYPE, ""));
        user.setUserEmail(shareUsersp.getString(USEREMAIL, ""));
        user.setUserSerid(shareUsersp.getString(USERSERID, ""));
        user.setUserPhoto(shareUsersp.getString(USERPHOTO, ""));

        return user;

    }



    /**
     * Removes every key in the file, including USERURL, so getServer returns null after this until
     * the next login saves an address again.
     */
    public static void clearUserInfo() {
        SharedPreferences.Editor shareUserEditor = shareUsersp.edit();
        shareUserEditor.clear();
        shareUserEditor.commit();
    }



    /**
     * Returns null when the preferences are not open yet or when no address has been saved.
     */
    public static String getServer() {
        String server = null;
        if (shareUsersp != null){
            server = shareUsersp.getString(USERURL, null);
        }
        return server;
    }


    /**
     * 获取当前局域网ip
     * */
    public static String getIp() {
        // Calling this has a side effect: it turns Wi-Fi on if it is off, then reads the address
        // of the current connection.
        if(!wm.isWifiEnabled()){  //判断wifi是否开启
            wm.setWifiEnabled(true);
        }

        WifiInfo wi = wm.getConnectionInfo();
        int ipAdd = wi.getIpAddress();

        return intToIp(ipAdd);
    }

    /**
     * Unpacks the int one byte at a time, starting with the lowest byte. For example, 0x0100A8C0
     * gives 192.168.0.1. The & 0xFF mask removes the sign bits that the arithmetic shift >> copies
     * in for the top byte.
     */
    public static String intToIp(int i) {
        return (i & 0xFF ) + "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) +  "." +
                ( i >> 24 & 0xFF) ;
    }

    /**
     * Sends a broadcast with this Application as the Context, for code that holds only the static
     * instance.
     */
    public void sendCast(Intent intent){
        sendBroadcast(intent);
    }


    /**
     * Must run before any ImageLoader.getInstance() call that displays an image. It uses three
     * threads at below-normal priority, loads the newest request first (LIFO), names cached files
     * by MD5, and keeps the disk cache in the topnews/Cache directory with no size limit.
     */
    public static void initImageLoader(Context context) {
        File cacheDir = StorageUtils.getOwnCacheDirectory(context,
                "topnews/Cache");
        Log.d("cacheDir", cacheDir.getPath());
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .discCache(new UnlimitedDiscCache(cacheDir))
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }
}
