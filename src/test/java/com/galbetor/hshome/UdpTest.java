/*
 * Exercises the UDP test screen against the stub server's file sender. Opening the screen asks for
 * the file; the app saves it under the user's video folder and shows the saved path, which the
 * tests compare byte for byte with stubs/udp-clip.bin. openAndReceive starts the screen and waits
 * for that path, and leave backs out after each test so the listener releases its port. The
 * server's udpLines record what the app sent, so tests can count requests and look for the request
 * for a lost part.
 */
package com.galbetor.hshome;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/** The UDP test screen, against the stubs/ server's file sender. */
public class UdpTest extends AppTestCase {

	@Test
	public void openingSavesTheServersFileInTheVideoFolder() throws Exception {
		login("13300000001");
		String path = openAndReceive();
		// The saved file sits in the video folder under the per-user folder, here 10001, in
		// external storage.
		assertTrue(path, path.startsWith(Environment.getExternalStorageDirectory() + "/android/data/com.galbetor.hshome/10001/video/"));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/udp-clip.bin")), Files.readAllBytes(Paths.get(path)));
		// Opening the screen sends this request for user 10001.
		assertTrue(server.udpLines.contains("2002 10001"));
	}

	@Test
	public void typedLineIsSentToTheServer() {
		login("13300000001");
		TestActivity test = (TestActivity) phone.start(new Intent(RuntimeEnvironment.getApplication(), TestActivity.class));
		((TextView) test.findViewById(R.id.testedit)).setText("你好 UDP");
		test.findViewById(R.id.testbutton).performClick();
		// A typed line is sent as it is, with Chinese text and spaces included.
		assertTrue(phone.waitFor(() -> server.udpLines.contains("你好 UDP"), 5000));
	}

	@Test
	public void leavingStopsTheListenerSoTheNextVisitReceivesAgain() {
		login("13300000001");
		openAndReceive();
		phone.back();
		assertTrue(phone.top() instanceof MainActivity);
		openAndReceive();
		// Two identical requests show that the second visit asked and received again after back
		// stopped the first listener.
		assertEquals(2, server.udpLines.stream().filter(l -> l.equals("2002 10001")).count());
	}

	@Test
	public void askingAgainOnTheOpenScreenSavesTheFileAgain() throws Exception {
		login("13300000001");
		openAndReceive();
		TestActivity test = (TestActivity) phone.top();
		TextView shown = (TextView) test.findViewById(R.id.testtext);
		// Clearing the text first means the wait below sees only the new path.
		shown.setText("");
		((TextView) test.findViewById(R.id.testedit)).setText("2002 10001");
		test.findViewById(R.id.testbutton).performClick();
		assertTrue(phone.waitFor(() -> shown.getText().length() > 0, 10000));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/udp-clip.bin")), Files.readAllBytes(Paths.get(shown.getText().toString())));
	}

	@Test
	public void aPartArrivingBeforeItsTurnIsKeptAndTheMissingOneIsAskedFor() throws Exception {
		login("13300000001");
		openAndReceive();
		TextView shown = (TextView) phone.top().findViewById(R.id.testtext);
		shown.setText("");
		// the sender's five parts of 600 characters again, part 1 lost on the way
		String all = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("stubs/udp-clip.bin")));
		try (DatagramSocket so = new DatagramSocket()) {
			for (int i : new int[] {0, 2, 3, 4}) {
				// Math.min cuts the last part off at the end of the text; part 2, for example,
				// covers characters 1200 to 1799.
				String part = all.substring(i * 600, Math.min(all.length(), i * 600 + 600));
				// Part 0 carries the header line up to ###, and later parts are prefixed by their
				// index and %%%; part 1 is skipped.
				byte[] data = ((i == 0 ? "6001 10001udp-clip.b2024-09-05 10:00:00 5###" : i + "%%%") + part).getBytes(UTF_8);
				// The parts are sent over loopback to port 5050, where the open screen listens.
				so.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 5050));
			}
		}
		assertTrue(phone.waitFor(() -> shown.getText().length() > 0, 10000));
		// The app asks for the missing part: the request line ends with user id 10001 followed by
		// index 1.
		assertTrue(server.udpLines.contains("2005 100011"));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/udp-clip.bin")), Files.readAllBytes(Paths.get(shown.getText().toString())));
	}

	/** Leaves the screen, so that its listener lets the port go for the next test. */
	@After
	public void leave() {
		// Back is pressed only when the test left this screen on top, and it finishes the screen.
		if (phone.top() instanceof TestActivity) {
			phone.back();
		}
	}

	/** Opens the screen from its manifest entry and waits until it shows where the received file went. */
	private String openAndReceive() {
		TestActivity test = (TestActivity) phone.start(new Intent(RuntimeEnvironment.getApplication(), TestActivity.class));
		TextView shown = (TextView) test.findViewById(R.id.testtext);
		// The path appears only once the whole file is saved, so a non-empty text marks the end of
		// the receipt.
		assertTrue(phone.waitFor(() -> shown.getText().length() > 0, 10000));
		return shown.getText().toString();
	}
}
