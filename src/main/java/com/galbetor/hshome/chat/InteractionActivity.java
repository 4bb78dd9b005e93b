/*
 * Shows the people a user can chat with, grouped by class. On creation InterAsync fetches the
 * user's classes, fills the spinner and starts PersonAsync for the first class. Each later spinner
 * selection starts PersonAsync again for the chosen class, which replaces the list adapter with
 * that class's people. Tapping a person, or the broadcast button that is hidden for user type "P",
 * opens ChatActivity with a name and id extra; the button sends classId, the class chosen last.
 * Messages from the shared TCP object refresh the list and scroll it to the bottom.
 */
package com.galbetor.hshome.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galbetor.hshome.DSAplication;
import com.galbetor.hshome.R;
import com.galbetor.hshome.adapter.ListviewAdapters;
import com.galbetor.hshome.adapter.SpinnerAdapters;
import com.galbetor.hshome.info.ClassInfo;
import com.galbetor.hshome.utils.CheckerNetWork;
import com.galbetor.hshome.utils.FormatJsonImp;

import java.util.List;

public class InteractionActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener{
	private ImageView img_inter_back;
	private ListviewAdapters adapter;
	private Spinner sp_class;
	private ListView lv_class;
	private List<ClassInfo> list;
	private List<ClassInfo> teacher;
	/**
	 * Set from each TCP handler message; it reaches the list only when PersonAsync builds a new
	 * adapter with it.
	 */
	private String numName = null;
	/**
	 * Id of the class chosen last, either the first class after loading or the spinner selection;
	 * the broadcast button sends it as the chat id.
	 */
	private String classId = null;
	private Button push;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interaction);
		init();
		new InterAsync().execute();
	}
	private void init() {
		// Registers this activity's handler with the shared TCP object so its messages reach
		// handleMessage below.
		DSAplication.tcp.setHandler(handler);
		img_inter_back = (ImageView)findViewById(R.id.interactionback);
		lv_class = (ListView)findViewById(R.id.listview);
		sp_class = (Spinner)findViewById(R.id.select);
		push = (Button)findViewById(R.id.publicpush);
		push.setOnClickListener(this);
		// Users of type "P" get no broadcast button.
		if(DSAplication.getUserInfo().getUserType().equals("P")){
			push.setVisibility(View.GONE);
		}
		lv_class.setOnItemClickListener(this);
		sp_class.setOnItemSelectedListener(this);
		img_inter_back.setOnClickListener(this);
	}
	private Handler handler = new Handler()
	{
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
    		// msg.obj must be non-null; its string form is kept for the next adapter that is
    		// built.
    		numName = msg.obj.toString();
    		if (adapter != null) {
    			adapter.notifyDataSetChanged();
    		}
    		lv_class.setSelection(lv_class.getCount() - 1);//ListView自动移动到最后一行
        }
    };;
	@Override
	public void onClick(View v) {
		if(img_inter_back == v){
			finish();
		}else if(push == v){
			Intent intent = new Intent(InteractionActivity.this, ChatActivity.class);
			intent.putExtra("name", "群发消息");
			intent.putExtra("id", classId);
			startActivity(intent); 
		}
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the same list the spinner adapter was built from, so the id matches the
		// entry shown.
		classId = list.get(position).getClassID();
		new PersonAsync(classId).execute();
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		System.out.println("头像"+teacher.get(position));
		// Hides the row's count badge once that person is opened.
		TextView tv_num = (TextView)view.findViewById(R.id.numtext);
		tv_num.setVisibility(View.INVISIBLE);
		String name = teacher.get(position).getClassName();
		/*用户id*/
		String userid = teacher.get(position).getClassID();
		Intent intent = new Intent(InteractionActivity.this, ChatActivity.class);
		intent.putExtra("name", name);
		intent.putExtra("id", userid);
		startActivity(intent); 
	}
	
	class InterAsync extends AsyncTask<Void,Void,String>{
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty reply means there is no class data, so the broadcast button is hidden as
			// well as a toast being shown.
			if(result.equals("")){
				push.setVisibility(View.INVISIBLE);
				Toast.makeText(InteractionActivity.this, "没有相关班级数据", 1000).show();
			}else if(result.equals(DSAplication.NETERROR)){
				Toast.makeText(InteractionActivity.this, "网络超时", 1000).show();
			}else{
				list = FormatJsonImp.getFormatJson().ClassFormatJson(result);
				SpinnerAdapters spinnerAdapter = new SpinnerAdapters(InteractionActivity.this, list);
				sp_class.setAdapter(spinnerAdapter);
				// Loads the people for the first class straight away instead of waiting for a
				// selection.
				classId = list.get(0).getClassID();
				new PersonAsync(classId).execute();
				System.out.println(list);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return CheckerNetWork.getCheckerNetWorkIf().interactionCheck(DSAplication.getUserInfo(),DSAplication.CLASSTYPE,null);
		}
		
	}
	
	class PersonAsync extends AsyncTask<Void,Void,String>{
		private String classId;
		public PersonAsync(String classId){
			this.classId = classId;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The constant is on the left of equals, so a null result falls through to the next
			// branch instead of throwing.
			if(DSAplication.NETERROR.equals(result)){
				Toast.makeText(InteractionActivity.this, "网络超时", 1000).show();
			}else if(result == null){
				Toast.makeText(InteractionActivity.this, "没有相关人员数据", 1000).show();
			}else{
				teacher = FormatJsonImp.getFormatJson().TeacherFormatJson(result);
				// A fresh adapter is built for each class and carries the numName value current at
				// that moment.
				adapter = new ListviewAdapters(InteractionActivity.this, teacher, numName, null);
				lv_class.setAdapter(adapter);
				System.out.println(teacher);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// Same request as InterAsync, but with the person type and this task's own copy of
			// classId, so a later selection does not change a task that is already queued.
			return CheckerNetWork.getCheckerNetWorkIf().interactionCheck(DSAplication.getUserInfo(),DSAplication.PERSONTYPE,classId);
		}
		
	}
}
