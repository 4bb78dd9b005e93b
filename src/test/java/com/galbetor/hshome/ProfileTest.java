/*
 * Tests the profile screen reached by tapping the main screen's avatar. Edits to name, email and
 * photo are saved to the school server and show up in the app's user info and on the main screen.
 * Leaving with back saves nothing, and a failed save keeps the screen open. The gallery pick is
 * simulated: the test reads the pick intent the screen sent out and delivers a result pointing at
 * a PNG written to a temporary folder.
 */
package com.galbetor.hshome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;

public class ProfileTest extends AppTestCase {

	/**
	 * Each test gets a new empty folder that is removed afterwards; newFile fails if picked.png
	 * already exists, so picture can run only once per test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void profileEditsNamePhotoAndEmailAndMainShowsThem() throws Exception {
		MainActivity main = login("13300000001");
		CheckDateActivity profile = openProfile(main);
		assertTrue(phone.texts().containsAll(java.util.Arrays.asList("王老师", "13300000001", "wang@school.example")));
		assertNotNull(((ImageView) profile.findViewById(R.id.checktx)).getDrawable());

		// a name with markup characters is sent as text
		String name = "王明<班主任>";
		((TextView) profile.findViewById(R.id.checkname)).setText(name);
		((TextView) profile.findViewById(R.id.checkemail)).setText("ming@school.example");
		profile.findViewById(R.id.checktx).performClick();
		phone.settle();
		Intent pick = phone.outside.get(phone.outside.size() - 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The result goes straight to the screen's onActivityResult, as if the gallery had
		// returned a 200 by 120 picture.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(200, 120))));

		profile.findViewById(R.id.editdata).performClick();
		assertNotNull(phone.waitForScreen(MainActivity.class, 10000));
		schoolserver.SchoolServer.User u = server.users.get("10001");
		assertEquals(name, u.name);
		assertEquals("ming@school.example", u.email);
		Bitmap sent = BitmapFactory.decodeByteArray(u.photo, 0, u.photo.length);
		// The 200 by 120 picture arrives at the server halved, at 100 by 60.
		assertEquals(100, sent.getWidth());
		assertEquals(60, sent.getHeight());

		assertEquals(name, DSAplication.getUserInfo().getUserName());
		assertEquals("ming@school.example", DSAplication.getUserInfo().getUserEmail());
		assertEquals(name, ((TextView) main.findViewById(R.id.username)).getText().toString());
		Bitmap avatar = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.usertx)).getDrawable()).getBitmap();
		assertEquals(100, avatar.getWidth());
		// After the save and the return to main, the change flag must be cleared.
		assertFalse(DSAplication.userInfoChanged);
	}

	@Test
	public void backLeavesWithoutSavingAndFailedSaveKeepsScreen() {
		MainActivity main = login("13300000001");
		CheckDateActivity profile = openProfile(main);
		((TextView) profile.findViewById(R.id.checkname)).setText("王明");
		phone.back();
		assertTrue(phone.top() instanceof MainActivity);
		assertEquals("王老师", ((TextView) main.findViewById(R.id.username)).getText().toString());
		// Back sends nothing, so both the main screen and the server keep the old name.
		assertEquals("王老师", server.users.get("10001").name);

		profile = openProfile(main);
		assertEquals("王老师", ((TextView) profile.findViewById(R.id.checkname)).getText().toString());
		((TextView) profile.findViewById(R.id.checkname)).setText("王明");
		// Removing the user from the stub server makes the save request fail.
		server.users.remove("10001");
		profile.findViewById(R.id.editdata).performClick();
		assertTrue(phone.waitFor(() -> phone.texts().contains("保存失败，请重试"), 10000));
		// On failure the screen stays on top and is not finishing, and the app's stored name and
		// flag stay unchanged.
		assertTrue(phone.top() == profile && !profile.isFinishing());
		assertEquals("王老师", DSAplication.getUserInfo().getUserName());
		assertFalse(DSAplication.userInfoChanged);
	}

	private CheckDateActivity openProfile(MainActivity main) {
		main.findViewById(R.id.usertx).performClick();
		phone.settle();
		// The cast fails the test if the avatar click opened any other screen.
		return (CheckDateActivity) phone.top();
	}

	/** A picture in the gallery, as a file. */
	private File picture(int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File file = folder.newFile("picked.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The quality value of 100 is ignored for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
