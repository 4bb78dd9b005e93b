package com.galbetor.hshome;

import com.galbetor.hshome.start.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import schoolserver.SchoolServer;

/** Each test: the stubs/ server on fresh data, and the phone around the app; both stopped after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected SchoolServer server;
	protected Phone phone;

	@Before
	public void startServer() throws Exception {
		server = SchoolServer.start(Paths.get("stubs/school-data.txt"), 80, 5060, 5051);
		phone = new Phone();
		DSAplication.date.set("0"); // no screen open yet, as in a new process (the static outlives a test)
	}

	/**
	 * Logs in as the user with this phone number the way the app's own auto-login does at start (a
	 * saved user), and waits until both connections have logged in to the message server.
	 */
	protected MainActivity login(String tel) {
		DSAplication.shareUsersp.edit().putString(DSAplication.TELPHONE, tel)
				.putString(DSAplication.USERNAME, tel).commit();
		phone.launch();
		MainActivity main = phone.waitForScreen(MainActivity.class, 15000);
		String id = "" + DSAplication.getUserInfo().getUserId();
		phone.waitFor(() -> server.tcpLines.stream().anyMatch(l -> l.startsWith("1001 " + id))
				&& server.tcpLines.stream().anyMatch(l -> l.startsWith("1101 " + id)), 15000);
		return main;
	}

	@After
	public void stopServer() {
		DSAplication.tcp.stopTcp();
		DSAplication.ved.stopTcp();
		server.stop();
	}
}
