package com.galbetor.hshome;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.galbetor.hshome.start.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
		// commit() writes synchronously, so the values are stored before launch reads them.
		DSAplication.shareUsersp.edit().putString(DSAplication.TELPHONE, tel)
				.putString(DSAplication.USERNAME, tel).commit();
		phone.launch();
		MainActivity main = phone.waitForScreen(MainActivity.class, 15000);
		// The user id is known only after login, so the wait on server lines follows the screen.
		String id = "" + DSAplication.getUserInfo().getUserId();
		phone.waitFor(() -> server.tcpLines.stream().anyMatch(l -> l.startsWith("1001 " + id))
				&& server.tcpLines.stream().anyMatch(l -> l.startsWith("1101 " + id)), 15000);
		return main;
	}

	/** The other user: a raw client logged in with 1001 (chat) or 1101 (video); the server's stop closes it. */
	public static class Peer {
		final String head;
		final Socket so = new Socket("127.0.0.1", 5060);
		final List<String> lines = new CopyOnWriteArrayList<>();

		public Peer(Phone phone, String id, String name, String login) throws Exception {
			// Name padded to 10, time to 20: "李家长" gets 7 spaces, the 19-character time 1.
			head = " " + id + String.format("%-10s%-20s", name, "2024-09-05 10:00:00");
			Thread reader = new Thread(() -> {
				try {
					new BufferedReader(new InputStreamReader(so.getInputStream(), UTF_8)).lines().forEach(lines::add);
				} catch (Exception e) {
					// closed
				}
			});
			// A daemon thread cannot keep the test JVM alive; the stream ends when the socket
			// closes.
			reader.setDaemon(true);
			reader.start();
			send(login, "", "");
			// lines are answered in order: the heartbeat's answer means the login is done
			send("1006", "", "");
			await(phone, "5006");
		}

		public void send(String code, String target, String payload) throws IOException {
			// Code, header, target padded to 10 when given, payload, CRLF; "10001" becomes "10001"
			// plus 5 spaces.
			so.getOutputStream().write((code + head + (target.isEmpty() ? "" : String.format("%-10s", target)) + payload + "\r\n").getBytes(UTF_8));
		}

		/** The first received line with this code. */
		public String await(Phone phone, String code) {
			// Waits up to 10 s; returns null if no such line came.
			phone.waitFor(() -> lines.stream().anyMatch(l -> l.startsWith(code)), 10000);
			return lines.stream().filter(l -> l.startsWith(code)).findFirst().orElse(null);
		}
	}

	@After
	public void stopServer() {
		// App connections are closed first; the server's stop also closes any Peer sockets.
		DSAplication.tcp.stopTcp();
		DSAplication.ved.stopTcp();
		server.stop();
	}
}
