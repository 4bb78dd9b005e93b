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
	}

	@After
	public void stopServer() {
		DSAplication.tcp.stopTcp();
		DSAplication.ved.stopTcp();
		server.stop();
	}
}
