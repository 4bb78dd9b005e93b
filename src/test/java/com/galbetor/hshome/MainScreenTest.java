/*
 * Drives the logged-in main screen through its three grid cells, the title popup's three entries
 * and the warning shown when the same account logs in from another phone. Each test starts from
 * login, which returns the main activity. The helpers open the popup, click a list row by building
 * its view from the adapter, and return to the main screen through another screen so that the main
 * screen restarts. exits swaps in a security manager for the length of one action, to tell a
 * System.exit call from a normal return.
 */
package com.galbetor.hshome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galbetor.hshome.chat.ScrollViewMenuActivity;
import com.galbetor.hshome.feedback.FeedbackActivity;
import com.galbetor.hshome.schoolnotice.SchnoticeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;
import java.util.Arrays;

public class MainScreenTest extends AppTestCase {

	@Test
	public void mainShowsUserAvatarAndGridOpensEachScreen() {
		MainActivity main = login("13300000001");
		assertEquals("王老师", ((TextView) main.findViewById(R.id.username)).getText().toString());
		BitmapDrawable avatar = (BitmapDrawable) ((ImageView) main.findViewById(R.id.usertx)).getDrawable();
		byte[] photo = server.users.get("10001").photo;
		// The avatar must be the server's stored photo for user 10001, compared pixel by pixel
		// with sameAs rather than by reference.
		assertTrue(BitmapFactory.decodeByteArray(photo, 0, photo.length).sameAs(avatar.getBitmap()));

		GridView grid = (GridView) main.findViewById(R.id.gridview);
		Class<?>[] screens = { ScrollViewMenuActivity.class, SchnoticeActivity.class, FeedbackActivity.class };
		String[] names = { "家校互动", "学校公告", "意见反馈" };
		for (int i = 0; i < 3; i++) {
			// The cell view is built from the adapter with no recycled view, and the click then
			// passes that cell with its position as both position and id.
			View cell = grid.getAdapter().getView(i, null, grid);
			assertEquals(names[i], ((TextView) cell.findViewById(R.id.textview)).getText().toString());
			grid.performItemClick(cell, i, i);
			phone.settle();
			assertTrue(screens[i].isInstance(phone.top()));
			// Finishing the opened screen must bring the main screen back within 5 seconds before
			// the next cell is tried, so each pass of the loop resumes main once.
			phone.top().finish();
			assertNotNull(phone.waitForScreen(MainActivity.class, 5000));
		}
		// resumed three times, it still has one receiver for the message server's checkeAction
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(r -> r.getIntentFilter().hasAction("checkeAction")).count());
	}

	@Test
	public void titlePopupEditsChecksUpdateAndQuits() {
		MainActivity main = login("13300000001");
		ListView list = openPopup(main);
		String[] titles = { "修改资料", "检查更新", "退出软件" };
		for (int i = 0; i < 3; i++) {
			TextView item = (TextView) list.getAdapter().getView(i, null, list);
			assertEquals(titles[i], item.getText().toString());
			// Index 0 of getCompoundDrawables is the left drawable, so each row needs an icon on
			// its left.
			assertNotNull(item.getCompoundDrawables()[0]);
		}
		// Row 0 opens the profile editor, and a back press must return to the main screen.
		click(list, 0);
		assertTrue(phone.top() instanceof CheckDateActivity);
		phone.back();
		assertTrue(phone.top() instanceof MainActivity);

		click(openPopup(main), 1);
		// The update check answers asynchronously, so the test polls the visible texts for up to
		// 10 seconds.
		assertTrue(phone.waitFor(() -> phone.texts().contains("当前已是最新版本"), 10000));

		// The popup is opened again and held in a local so the lambda can capture it; its third
		// row must end the program through System.exit.
		ListView again = openPopup(main);
		assertTrue(exits(() -> click(again, 2)));
	}

	@Test
	public void loginElsewhereWarnsOnReturnAndConfirmStartsOver() throws Exception {
		MainActivity main = login("13300000001");
		// the school's message (5008) is in the conversation list
		assertTrue(phone.waitFor(() -> DSAplication.dbHepler.findListAllUser() != null, 10000));
		new Peer(phone, "10001", "王老师", "1001"); // another phone logs in as the same user
		// Only the stored notice is checked here: the warning waits, so no dialog may show yet.
		assertTrue(phone.waitFor(() -> DSAplication.date.getLoginNotice() != null && !DSAplication.date.isSend(), 10000));
		assertNull(phone.dialog());

		returnToMain(main);
		// The warning appears only once the main screen restarts after the other screen closes.
		assertTrue(phone.texts().containsAll(Arrays.asList("警告", "您的账号已在127.0.0.1登陆，是否重新登陆？")));
		phone.dialog().findViewById(R.id.btn_confir).performClick();
		assertNotNull(phone.waitForScreen(VerificationActivity.class, 10000));
		assertTrue(main.isDestroyed());
		// Confirming clears the saved preferences and the stored conversation list on the way to
		// the phone-number screen.
		assertTrue(DSAplication.shareUsersp.getAll().isEmpty());
		assertTrue(DSAplication.dbHepler.findListAllUser() == null);
		// the app's connections stopped and did not log in again
		assertEquals(2, server.tcpLines.stream().filter(l -> l.startsWith("1001 10001")).count());
		assertEquals(1, server.tcpLines.stream().filter(l -> l.startsWith("1101 10001")).count());
	}

	@Test
	public void loginElsewhereCancelEndsApp() throws Exception {
		MainActivity main = login("13300000001");
		new Peer(phone, "10001", "王老师", "1001"); // another phone logs in as the same user
		assertTrue(phone.waitFor(() -> DSAplication.date.getLoginNotice() != null, 10000));
		returnToMain(main);
		assertNotNull(phone.dialog());
		assertTrue(exits(() -> phone.dialog().findViewById(R.id.btn_cancel).performClick()));
	}

	/** Another screen in front, then back to the main screen (its onRestart). */
	private void returnToMain(MainActivity main) {
		// The avatar opens the profile screen, and backing out of it restarts main; the identity
		// check makes sure no new main instance was started.
		main.findViewById(R.id.usertx).performClick();
		phone.settle();
		phone.back();
		assertTrue(phone.top() == main);
	}

	private ListView openPopup(MainActivity main) {
		main.findViewById(R.id.pupo).performClick();
		phone.settle();
		// The latest popup window that Robolectric's application shadow recorded is the one the
		// title button just opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (ListView) popup.getContentView().findViewById(R.id.title_list);
	}

	private void click(ListView list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		phone.settle();
	}

	/** Whether the action ends the program (System.exit), caught before the JVM ends. */
	private static boolean exits(Runnable action) {
		// The current manager is kept so that finally can put it back even when the action throws.
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				// Throwing from checkExit makes System.exit throw instead of stopping the JVM, and
				// the exception unwinds out of action.run into the catch.
				throw new SecurityException("exit");
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			action.run();
			return false;
		} catch (SecurityException e) {
			// Only the exception thrown by checkExit counts: any other SecurityException gives
			// false, and so does an action that returns normally.
			return e.getMessage().equals("exit");
		} finally {
			System.setSecurityManager(old);
		}
	}
}
