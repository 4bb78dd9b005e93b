package com.galbetor.hshome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The UDP test screen, against the stubs/ server's file sender. */
public class UdpTest extends AppTestCase {

	@Test
	public void openingSavesTheServersFileInTheVideoFolder() throws Exception {
		login("13300000001");
		String path = openAndReceive();
		assertTrue(path, path.startsWith(Environment.getExternalStorageDirectory() + "/android/data/com.galbetor.hshome/10001/video/"));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/udp-clip.bin")), Files.readAllBytes(Paths.get(path)));
		assertTrue(server.udpLines.contains("2002 10001"));
	}

	@Test
	public void typedLineIsSentToTheServer() {
		login("13300000001");
		TestActivity test = (TestActivity) phone.start(new Intent(RuntimeEnvironment.getApplication(), TestActivity.class));
		((TextView) test.findViewById(R.id.testedit)).setText("你好 UDP");
		test.findViewById(R.id.testbutton).performClick();
		assertTrue(phone.waitFor(() -> server.udpLines.contains("你好 UDP"), 5000));
	}

	@Test
	public void leavingStopsTheListenerSoTheNextVisitReceivesAgain() {
		login("13300000001");
		openAndReceive();
		phone.back();
		assertTrue(phone.top() instanceof MainActivity);
		openAndReceive();
		assertEquals(2, server.udpLines.stream().filter(l -> l.equals("2002 10001")).count());
	}

	/** Leaves the screen, so that its listener lets the port go for the next test. */
	@After
	public void leave() {
		if (phone.top() instanceof TestActivity) {
			phone.back();
		}
	}

	/** Opens the screen from its manifest entry and waits until it shows where the received file went. */
	private String openAndReceive() {
		TestActivity test = (TestActivity) phone.start(new Intent(RuntimeEnvironment.getApplication(), TestActivity.class));
		TextView shown = (TextView) test.findViewById(R.id.testtext);
		assertTrue(phone.waitFor(() -> shown.getText().length() > 0, 10000));
		return shown.getText().toString();
	}
}
