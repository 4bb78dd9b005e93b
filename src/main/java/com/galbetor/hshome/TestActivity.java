/*
 * A manual test screen for UdpServer. It runs the server on its own thread and hands it a handler
 * that shows each received "data" string in the text view. The button sends the text from the edit
 * field, and onDestroy stops the server.
 */
package com.galbetor.hshome;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galbetor.hshome.server.UdpServer;

import java.net.DatagramSocket;

public class TestActivity extends Activity {
	private TextView test_tv;
	private EditText test_et;
	private Button test_bt;
	private UdpServer udp;
	DatagramSocket socket;

	/**
	 * Created on the main thread, so text pushed from the server thread is applied on the UI
	 * thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			test_tv.setText(msg.getData().getString("data"));

		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);

		test_tv = (TextView) findViewById(R.id.testtext);
		test_et = (EditText) findViewById(R.id.testedit);
		test_bt = (Button) findViewById(R.id.testbutton);

		udp = new UdpServer(this, handler);

		Thread td = new Thread(udp);

		td.start();

		test_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				udp.send(test_et.getText().toString(),null);

			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		udp.stop();

	}

}
