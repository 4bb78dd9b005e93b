/*
 * Lists conversations loaded from DBHandler and opens ChatActivity for the row the user taps.
 * While the screen is open it registers listHandler with DSAplication.tcp and DSAplication.ved;
 * any message they post reloads the whole list from the database. It sets DSAplication.date to "1"
 * when the screen is created or restarted, and only the back button sets it back to "0". Tapping a
 * row writes the row back through dbHepler with its count reset to 0 and passes the old count to
 * the chat.
 */
package com.galbetor.hshome;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galbetor.hshome.chat.ChatActivity;
import com.galbetor.hshome.db.DBHandler;
import com.galbetor.hshome.info.ListInfo;
import com.galbetor.hshome.slide.SlideAdapter;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private List<ListInfo> list = new ArrayList<ListInfo>();
	private ListView mListView;
	private Button mBtnBack;
	private SlideAdapter adapter;
	private Handler mHandler = new Handler();
	private DBHandler db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_activity);
		NotificationManager noticManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		noticManager.cancel(1000);
		// listHandler is created on the main thread as a field, so the reload it triggers touches
		// the views safely.
		DSAplication.tcp.setListHandler(listHandler);
		DSAplication.ved.setListHandler(listHandler);
		DSAplication.date.set("1");
		db = new DBHandler(this);
		initView();
		initDate();
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.msg_list);
		mListView.setOnItemClickListener(this);
		mBtnBack = (Button) findViewById(R.id.msg_back);
		mBtnBack.setOnClickListener(this);
	}

	/**
	 * Makes a new adapter on each call but attaches it only when the query returns a list. A null
	 * result leaves the previous adapter showing.
	 */
	private void initDate() {
		list = db.findListAllUser();
		adapter = new SlideAdapter(this, list);
		if (list != null) {
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(this);

		}
	}

	@Override
	public void onClick(View v) {
		// Only mBtnBack has this listener, so every click here means going back.
		DSAplication.date.set("0");
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The row's values are read from its TextViews rather than from adapter data. SlideAdapter
		// must fill these ids.
		TextView tv_name = (TextView) view.findViewById(R.id.list_name);
		TextView tv_id = (TextView) view.findViewById(R.id.list_id);
		TextView tv_content = (TextView) view.findViewById(R.id.list_content);
		TextView tv_date = (TextView) view.findViewById(R.id.list_time);
		TextView tv_num = (TextView) view.findViewById(R.id.list_num);

		List<ListInfo> li = DSAplication.dbHepler.findListByUserID(tv_id
				.getText().toString());
		// The count stays 0 when no record is found. Otherwise it is the first record's count:
		// with 3 stored, ChatActivity gets "count" = 3, and the stored count is then reset to 0
		// below.
		int count = 0;
			if (li != null) {
				count = li.get(0).getListCount();
			}
	
		Bundle bundle = new Bundle();
		bundle.putInt("count", count);
		// Hides the row's count badge at once, before the list is reloaded.
		tv_num.setVisibility(View.GONE);
		ListInfo listInfo = new ListInfo();
		listInfo.setListId(tv_id.getText().toString());
		listInfo.setListName(tv_name.getText().toString());
		listInfo.setListDate(tv_date.getText().toString());
		listInfo.setListContent(tv_content.getText().toString());
		// Status "1" and count 0 are saved before the chat opens, so the list reloaded in
		// onRestart shows this row with a count of 0.
		listInfo.setListStatus("1");
		listInfo.setListCount(0);
		DSAplication.dbHepler.update(listInfo);

		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("name", tv_name.getText().toString());
		intent.putExtra("id", tv_id.getText().toString());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		
		DSAplication.date.set("1");
		list = db.findListAllUser();
		adapter = new SlideAdapter(this, list);
		if (list != null) {
			mListView.setAdapter(adapter);

		}

	}
	
	/**
	 * The message data is only printed. Any message at all triggers a full reload through
	 * initDate.
	 */
	private Handler listHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			System.out.println(msg.getData());
			initDate();
		};
	};
}
