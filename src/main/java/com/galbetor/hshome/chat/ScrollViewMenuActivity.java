/*
 * Shows a horizontal tab bar of classes and, below it, the people of the selected class, with an
 * unread-count badge. For user type "P", onCreate hides the broadcast controls and loads people at
 * once through PersonAsync with a fixed id. Other users run InterAsync, which parses the classes,
 * maps each class name to its id, posts to handler to build the tabs and then starts PersonAsync
 * for the first class. PersonAsync fetches through getPersonList, parses with TeacherFormat into
 * teacher and the parallel ImgList of photo URLs, and installs an animated adapter. Tab taps look
 * up the class id by name and reload the people, while the badge follows DateUtilImpl counts.
 */
package com.galbetor.hshome.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galbetor.hshome.DSAplication;
import com.galbetor.hshome.MessageActivity;
import com.galbetor.hshome.R;
import com.galbetor.hshome.adapter.ListviewAdapters;
import com.galbetor.hshome.info.ClassInfo;
import com.galbetor.hshome.info.ListInfo;
import com.galbetor.hshome.utils.CheckerNetWork;
import com.galbetor.hshome.utils.DateUtilImpl;
import com.galbetor.hshome.utils.DialogViews;
import com.galbetor.hshome.utils.FormatJsonImp;
import com.galbetor.hshome.utils.ScreenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrollViewMenuActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener {
	private LinearLayout menuTable;
	private HorizontalScrollView horizontalScrollView = null;
	private ImageView img_back;
	private TextView textView;
	private ArrayList<TextView> menuList = null;
	private ArrayList<ClassInfo> tagId = null;
	/**
	 * Classes from InterAsync; setSlideMenu builds one tab per entry, in this order.
	 */
	List<ClassInfo> menus;
	private TextView numText;
	private ImageView mBtnMsg;
	private String numName = null;
	private List<ClassInfo> teacher;
	private ListviewAdapters adapter;
	private LinearLayout push;
	private ListView lv_class;
	private Dialog dl;
	private String classId = null;
	/**
	 * Class name to class id, filled by InterAsync. Tab clicks resolve their id through it, so
	 * when two classes share a name the id put last wins.
	 */
	private Map<String, Object> map;
	private RelativeLayout re;
	/**
	 * Photo URLs in the same order as teacher, rebuilt by each TeacherFormat call.
	 */
	private List<String> ImgList = new ArrayList<String>();
	/**
	 * Runs on the UI thread after InterAsync has set menus. setSlideMenu creates menuList, so
	 * highlighting the first tab must come after it.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setSlideMenu(menus);
			menuList.get(0).setBackgroundResource(R.drawable.menu_san);
		};
	};
	private Handler messageHandler = new Handler(){
		public void handleMessage(Message message){
			super.handleMessage(message);
			// Shows the badge when the stored count is positive; it never hides the badge and does
			// not change its text.
			int dateCount = DateUtilImpl.getDateUtil().getDate(ScrollViewMenuActivity.this);
			if(dateCount>0){
				numText.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * Same badge rule as messageHandler, for messages coming from the shared video object.
	 */
	private Handler videoHandler = new Handler(){
		public void handleMessage(Message message){
			super.handleMessage(message);
			int dateCount = DateUtilImpl.getDateUtil().getDate(ScrollViewMenuActivity.this);
			if(dateCount > 0){
				numText.setVisibility(View.VISIBLE);
			}
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menu);
		ScreenManager.getScreenManager().pushActivity(this);
		// The shared date value is "2" while this screen is open, including after a restart, and
		// becomes "0" on back or on destroy.
		DSAplication.date.set("2");
		DSAplication.tcp.setMessageHandler(messageHandler);
		DSAplication.ved.setMessageHandler(videoHandler);
		// The loading dialog stays up until a PersonAsync result arrives.
		dl = DialogViews.creatRequestDialog(ScrollViewMenuActivity.this, "数据载入中");
		dl.show();
		lv_class = (ListView)findViewById(R.id.listvhide);
		img_back = (ImageView)findViewById(R.id.backscro);
		menuTable = (LinearLayout)findViewById(R.id.linearLayoutMenu);
		numText = (TextView)findViewById(R.id.menu_num);
		// A zero or negative count hides the badge; a positive count leaves it as the layout
		// defines it.
		int unreadCount = DateUtilImpl.getDateUtil().getDate(ScrollViewMenuActivity.this);
		if(unreadCount == 0){
			numText.setVisibility(View.GONE);
		}else if(unreadCount > 0){
		}else{
			numText.setVisibility(View.GONE);
		}
		re = (RelativeLayout)findViewById(R.id.relative);
		mBtnMsg = (ImageView)findViewById(R.id.btn_message);
		mBtnMsg.setOnClickListener(this);
		img_back.setOnClickListener(this);
		push = (LinearLayout)findViewById(R.id.publicpush);
		push.setOnClickListener(this);
		// Users of type "P" lose both the broadcast button and its container.
		if(DSAplication.getUserInfo().getUserType().equals("P")){
			push.setVisibility(View.GONE);
			re.setVisibility(View.GONE);
		}
		lv_class.setOnItemClickListener(this);
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizonMenu);
		// Users of type "P" skip the class tabs and load people at once with a fixed id.
		if(DSAplication.getUserInfo().getUserType().equals("P")){
			new PersonAsync("123456").execute();
		}else{
			new InterAsync().execute();
		}
	}
	/**
	 * 设置滑动菜单
	 * */
	@SuppressLint("NewApi")
	private void setSlideMenu(List<ClassInfo> menus){
		// 根LinearLayout
		LinearLayout menuLinerLayout = (LinearLayout) findViewById(R.id.linearLayoutMenu);
		menuLinerLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams menuLinerLayoutParames = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		menuLinerLayoutParames.gravity = Gravity.CENTER_HORIZONTAL;
		menuLinerLayoutParames.setMargins(20,0,0,0);
		menuList = new ArrayList<TextView>();
		for (int i = 0; i < menus.size(); i++) {
			TextView tvMenu = new TextView(this);
			// These params are replaced by menuLinerLayoutParames when addView is called below
			// with explicit params.
			tvMenu.setLayoutParams(new ViewGroup.LayoutParams(50, 50));
			tvMenu.setPadding(30, 17, 30, 18);
			tvMenu.setTextSize(18);
			tvMenu.setText(menus.get(i).getClassName());
			// The tag is the class name; the click listener uses it both to find the other tabs
			// and as the key into map.
			tvMenu.setTag(menus.get(i).getClassName());
			tvMenu.setGravity(Gravity.CENTER_VERTICAL);
			tvMenu.setTextColor(Color.GRAY);//设置未被选中时的文字颜色
			tvMenu.setOnClickListener(SlideMenuOnClickListener);
			menuLinerLayout.addView(tvMenu, menuLinerLayoutParames);
			menuList.add(tvMenu);
		}
	}
	// 工具条菜单点击事件 
	View.OnClickListener SlideMenuOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String menuTag = v.getTag().toString();
			if (!v.isClickable()) {
				return;
			}
			textView = (TextView) v;
			Log.i("SlideMenu","width："+textView.getWidth()+"height："+textView.getHeight());
			textView.setBackgroundResource(R.drawable.menu_san);
			for (int i = 0; i < menuList.size(); i++) {
				// Tabs whose text differs from the clicked tag lose their background, and the
				// clicked tab keeps the highlight set above.
				if (!menuTag.equals(menuList.get(i).getText())) {
					//将其他菜单背景设为空
					menuList.get(i).setBackgroundDrawable(null);	
				}
			}
			slideMenuOnChange(menuTag);
		}
	};
	// 工具菜单tag改变事件 
	private void slideMenuOnChange(String menuTag) {
		// map is filled by InterAsync before the tabs exist, so any tab that can be clicked has an
		// entry.
		classId = map.get(menuTag).toString();
		new PersonAsync(classId).execute();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TextView tv_num = (TextView) view.findViewById(R.id.numtext);
		tv_num.setVisibility(View.INVISIBLE);
		String name = teacher.get(position).getClassName();
		String userid = teacher.get(position).getClassID();
		Intent intent = new Intent(ScrollViewMenuActivity.this,ChatActivity.class);
		// When stored entries exist for this user, the first one's count goes to ChatActivity;
		// otherwise 0 is sent.
		List<ListInfo> li = DSAplication.dbHepler.findListByUserID(userid);
		int count = 0;
		if(li != null){
			count = li.get(0).getListCount();
		}
		Bundle bundle = new Bundle();
		bundle.putInt("count", count);
		intent.putExtras(bundle);
		intent.putExtra("name", name);
		intent.putExtra("id", userid);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		if (v == img_back) {
			DSAplication.date.set("0");
			finish();
		}else if(v==push){
			Intent intent = new Intent(ScrollViewMenuActivity.this, ChatActivity.class);
			intent.putExtra("name", "群发消息");
			intent.putExtra("id", classId);
			startActivity(intent); 
		}else{
			// Any other clicked view, here the message button, clears the stored count before
			// opening MessageActivity.
			DateUtilImpl.getDateUtil().clearDate(ScrollViewMenuActivity.this);
			Intent intent = new Intent(ScrollViewMenuActivity.this, MessageActivity.class);
			startActivity(intent);
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		DSAplication.date.set("2");
		System.out.println("返回的变量值"+DSAplication.date.get());
		int count = DateUtilImpl.getDateUtil().getDate(ScrollViewMenuActivity.this);
		// A positive count shows the number; zero or a negative count clears the stored value and
		// hides the badge.
		if(count != 0){
			if(count>0){
				numText.setText(count+"");
			}else{
				DateUtilImpl.getDateUtil().clearDate(ScrollViewMenuActivity.this);
				numText.setVisibility(View.GONE);
			}
		}else{
			DateUtilImpl.getDateUtil().clearDate(ScrollViewMenuActivity.this);
			numText.setVisibility(View.GONE);
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DSAplication.date.set("0");
	}
	/**
	 * Parses the "post" array: users of type "P" read teacher entries from its second element,
	 * others read family entries from its first. Each entry becomes a ClassInfo with a name,
	 * number and user id, and teachers also get a subject label. Its photo URL, prefixed with the
	 * server address, goes into ImgList at the same index. A JSONException stops parsing and
	 * returns the entries built so far, and both lists stay aligned because every field is read
	 * before either add.
	 */
	public List<ClassInfo> TeacherFormat(String result){
		List<ClassInfo> listClass = new ArrayList<ClassInfo>();
		ImgList.clear();
		try {
			JSONArray jArray = new JSONObject(result).getJSONArray("post");
			if(DSAplication.getUserInfo().getUserType().equals("P")){//老师
				JSONArray ja = ((JSONObject)jArray.get(1)).getJSONArray("teainfor");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject entry=(JSONObject) ja.get(i);
					ClassInfo classInfo = new ClassInfo();
					classInfo.setClassName(entry.getString("teaname"));
					classInfo.setNumber(entry.getString("num"));
					/*老师人员类型*/
					classInfo.setSubName(entry.getString("subname")+"教师：");
					/*老师用户ID*/
					classInfo.setClassID(entry.getString("teaserid"));
					ImgList.add(DSAplication.getServer()+entry.getString("userphoto"));
					listClass.add(classInfo);
				}
			}else{//家长
				JSONArray ja = ((JSONObject)jArray.get(0)).getJSONArray("faminfor");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject entry=(JSONObject) ja.get(i);
					ClassInfo classInfo = new ClassInfo();
					classInfo.setClassName(entry.getString("famname"));
					classInfo.setNumber(entry.getString("num"));
					/*家长用户ID*/
					classInfo.setClassID(entry.getString("famserid"));
					ImgList.add(DSAplication.getServer()+entry.getString("userphoto"));
					listClass.add(classInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("人员数据：" + listClass);
		return listClass;
	}
	/**
	 * Sends type fixed at 2 and uid formed as classId, a dash and the numeric user id; for example
	 * class "C7" and user 42 give uid=C7-42. Connect timeout is 5 s and read timeout 10 s. Returns
	 * the UTF-8 body only for HTTP 200 without an "<html>" tag; any other status, an HTML page or
	 * an exception yields null.
	 */
	public String getPersonList(String type,int uid,String classId){
		HttpGet httpRequest = new HttpGet(DSAplication.getServer()
				+ "/webapp/PurchaseGoods/Teainfor.aspx?type=" + 2
				+ "&uid=" + classId+"-"+ uid);
		HttpParams params = new BasicHttpParams();
		// 连接超时
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		// 请求超时
		HttpConnectionParams.setSoTimeout(params, 10000);
		String reqResult = null;
		try {
			HttpClient httpClient = new DefaultHttpClient(params);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			System.out.println(httpResponse.getStatusLine().getStatusCode());
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				reqResult = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				if(reqResult.contains("<html>")){
					reqResult = null;
				}
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			reqResult = null;
		}
		return reqResult;
	 } 
	class InterAsync extends AsyncTask<Void, Void, String> {
		@SuppressLint("ShowToast")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				menus = FormatJsonImp.getFormatJson().ClassFormatJson(result);//老师科目
				// An empty class list shows a tip and starts no person request.
				if(menus.size()>0){
					classId = menus.get(0).getClassID();
					map = new HashMap<String, Object>();
					for (ClassInfo info:menus) {
						map.put(info.getClassName(), info.getClassID()); 
					}
					System.out.println("输出："+map.toString());
					// The tabs are built through handler first, then the people of the first class
					// are loaded.
					handler.sendMessage(Message.obtain());
					new PersonAsync(classId).execute();
				}else{
					FormatJsonImp.showTips(R.drawable.tips_error, "没有相关 任教信息",ScrollViewMenuActivity.this);
				}
			}else{
				FormatJsonImp.showTips(R.drawable.tips_error, "网络异常",ScrollViewMenuActivity.this);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return CheckerNetWork.getCheckerNetWorkIf().interactionCheck(DSAplication.getUserInfo(), DSAplication.CLASSTYPE, null);
		}
	}
	class PersonAsync extends AsyncTask<Void, Void, String> {
		private String classId;

		public PersonAsync(String classId) {
			this.classId = classId;
		}
		@SuppressLint("ShowToast")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// null here covers timeouts, non-200 replies and HTML pages from getPersonList.
			if (result != null) {
				teacher = TeacherFormat(result);//老师
				adapter = new ListviewAdapters(ScrollViewMenuActivity.this, teacher,numName, ImgList);
				// The list view is given to the animation wrapper before the wrapper is set as the
				// list's adapter.
				ScaleInAnimationAdapter scaleInAnimationAdapter = new ScaleInAnimationAdapter(adapter, 0.0f);
				scaleInAnimationAdapter.setListView(lv_class);
				lv_class.setAdapter(scaleInAnimationAdapter);
			}else{
				FormatJsonImp.showTips(R.drawable.tips_error, "网络异常",ScrollViewMenuActivity.this);
			}
			// The loading dialog is dismissed on both success and failure.
			dl.dismiss();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Uses this task's own copy of classId, so later tab clicks do not change a request
			// that is already queued.
			return getPersonList(DSAplication.PERSONTYPE, DSAplication.getUserInfo().getUserId(),classId);
		}
	}
}
