/*
 * Checks the update step at app start. When the server reports a newer version, the start screen
 * offers an update: confirming downloads the package with a progress dialog and hands it to the
 * installer, and cancelling ends the app. With the server stopped, the start screen shows a
 * reconnect button that goes on to phone verification once a server is up.
 */
package com.galbetor.hshome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import schoolserver.SchoolServer;

/** The start's update check: a newer version, and the server down. */
public class UpdateTest extends AppTestCase {

	private Activity offeredUpdate() {
		// The version is set before launch so that the check at start sees it.
		server.currentVersion = "3.7";
		Activity enter = phone.launch();
		assertTrue(phone.waitFor(() -> phone.texts().contains("有新的版本，建议更新！"), 10000));
		return enter;
	}

	@Test
	public void newerVersionDownloadsWithProgressAndHandsPackageToInstaller() throws Exception {
		offeredUpdate();
		phone.dialog().findViewById(R.id.btn_confir).performClick();
		// The installer intent is the first one sent outside the app, and it comes once the
		// download has finished.
		assertTrue(phone.waitFor(() -> !phone.outside.isEmpty(), 10000));
		Intent install = phone.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/hshome-update.apk")),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// The latest dialog is the progress dialog, which must end at 100 and be closed.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progress)).getProgress());
		assertTrue(!progress.isShowing());
	}

	@Test
	public void cancellingTheUpdateClosesTheApp() {
		Activity enter = offeredUpdate();
		phone.dialog().findViewById(R.id.btn_cancel).performClick();
		phone.settle();
		assertTrue(enter.isFinishing() || enter.isDestroyed());
		// No screen is left on top.
		assertEquals(null, phone.top());
	}

	@Test
	public void serverDownOffersReconnectWhichGoesOnOnceItIsUp() throws Exception {
		server.stop();
		Activity enter = phone.launch();
		View reconnect = enter.findViewById(R.id.bt_regist);
		TextView notice = (TextView) enter.findViewById(R.id.tv_notice);
		assertTrue(phone.waitFor(() -> reconnect.getVisibility() == View.VISIBLE, 10000));
		assertEquals("连接服务器失败,请重新连接...", notice.getText().toString());
		// A fresh server starts on the same stub data and ports, and the reconnect button must
		// reach it without a relaunch.
		server = SchoolServer.start(Paths.get("stubs/school-data.txt"), 80, 5060, 5051);
		reconnect.performClick();
		assertNotNull(phone.waitForScreen(VerificationActivity.class, 10000));
	}
}
