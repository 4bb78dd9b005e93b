/*
 * Checks the class menu screen opened from the first tile of the main grid: class tabs, the people
 * of each class with photos and unread counts, and the buttons to chats, group send and the
 * message list. The stub portal supplies classes and people, and raw peer sockets send messages as
 * other users. Each test clears the server's queued school messages first, so the unread counts
 * are only those the test itself makes. The helpers open the screen and wait until every row is
 * laid out, then read texts and photo colours from those rows.
 */
package com.galbetor.hshome.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galbetor.hshome.AppTestCase;
import com.galbetor.hshome.MainActivity;
import com.galbetor.hshome.MessageActivity;
import com.galbetor.hshome.R;
import com.galbetor.hshome.utils.DateUtilImpl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;


import schoolserver.SchoolServer;

/** 家校互动 (ScrollViewMenuActivity) from the main grid, against the stubs/ portal and message server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassesTest extends AppTestCase {

	/** Logs in and taps 家校互动 on the main grid; waits for the first person list (or the tip). */
	private ScrollViewMenuActivity openClasses(MainActivity main, boolean people) {
		GridView grid = main.findViewById(R.id.gridview);
		// Position 0 of the grid is the class menu tile.
		grid.performItemClick(null, 0, 0);
		ScrollViewMenuActivity screen = phone.waitForScreen(ScrollViewMenuActivity.class, 5000);
		ListView list = screen.findViewById(R.id.listvhide);
		if (people) {
			// Waits until the adapter exists and every item has a laid-out row, so getChildAt can
			// be used for each person.
			assertTrue(phone.waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount(), 10000));
		}
		return screen;
	}

	private static String text(View row, int id) {
		TextView view = row.findViewById(id);
		// A hidden field reads as "", so a missing count or subject can be asserted as empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/** The photo's colour once Universal Image Loader has put it in the row, else 0. */
	private static int photo(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.item_tx)).getDrawable();
		// Masks off alpha and reads only the RGB of pixel 0,0; a placeholder that is not a
		// BitmapDrawable gives 0, so the wait keeps polling.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(0, 0) & 0xffffff : 0;
	}

	/** A line to the message server from a raw socket logged in as another user (MessageServer's layout). */
	private void sendAs(String id, String name, String target, String text) throws Exception {
		// Each call opens a new peer socket as that user, then waits until the server has seen the
		// line.
		new Peer(phone, id, name, "1001").send("1002", target, text);
		assertTrue(phone.waitFor(() -> server.tcpLines.stream().anyMatch(l -> l.endsWith(text)), 5000));
	}

	/** No school message (5008) at login: these tests count only their own messages. */
	@Before
	public void noSchoolMessage() {
		// Clearing the server's messages keeps login from adding a school message to the counts.
		server.messages.clear();
	}

	@Test
	public void teacherSeesClassTabsAndEachClassPeopleWithPhotosAndBadges() {
		for (int i = 0; i < 150; i++) {
			// 150 offline messages from 20002 make a count above 99, which the row caps at "99+".
			server.offline.add(new SchoolServer.Offline("10001", "20002", "张家长", "2024-09-04 10:00:00", "第" + i + "条"));
		}
		ScrollViewMenuActivity screen = openClasses(login("13300000001"), true);
		LinearLayout tabs = screen.findViewById(R.id.linearLayoutMenu);
		ListView list = screen.findViewById(R.id.listvhide);
		assertEquals("三年级一班", ((TextView) tabs.getChildAt(0)).getText());
		assertEquals("三年级二班", ((TextView) tabs.getChildAt(1)).getText());
		// Only the selected tab has a background, so the first tab is selected on opening.
		assertNotNull(tabs.getChildAt(0).getBackground());
		assertNull(tabs.getChildAt(1).getBackground());
		// The first class lists two people; the second lists only 20002.
		assertEquals(2, list.getChildCount());
		assertEquals("李家长", text(list.getChildAt(0), R.id.itemtext));
		assertEquals("1", text(list.getChildAt(0), R.id.numtext)); // the offline message from 李家长
		assertEquals("", text(list.getChildAt(0), R.id.itemsub)); // a teacher sees no subject
		assertEquals("张家长", text(list.getChildAt(1), R.id.itemtext));
		assertEquals("99+", text(list.getChildAt(1), R.id.numtext));
		// Photos load in the background, so the test waits for each row's expected colour.
		assertTrue(phone.waitFor(() -> photo(list.getChildAt(0)) == 0x288c46 && photo(list.getChildAt(1)) == 0xc86e1e, 10000));

		tabs.getChildAt(1).performClick();
		assertTrue(phone.waitFor(() -> list.getChildCount() == 1 && "张家长".equals(text(list.getChildAt(0), R.id.itemtext)), 10000));
		assertNull(tabs.getChildAt(0).getBackground());
		assertNotNull(tabs.getChildAt(1).getBackground());
		assertTrue(phone.waitFor(() -> photo(list.getChildAt(0)) == 0xc86e1e, 10000));
	}

	@Test
	public void teacherOpensChatWithPersonOrClassAndTheConversations() throws Exception {
		MainActivity main = login("13300000001");
		sendAs("20001", "李家长", "10001", "王老师好");
		sendAs("20002", "张家长", "10001", "老师您好");
		// both are stored and counted while the main screen is open
		assertTrue(phone.waitFor(() -> DateUtilImpl.getDateUtil().getDate(main) == 2, 10000));
		ScrollViewMenuActivity screen = openClasses(main, true);
		ListView list = screen.findViewById(R.id.listvhide);
		TextView badge = screen.findViewById(R.id.menu_num);
		assertEquals(View.VISIBLE, badge.getVisibility());

		// Opening 20001's chat passes that person's unread count, 1, in the count extra.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ChatActivity chat = phone.waitForScreen(ChatActivity.class, 5000);
		Intent intent = chat.getIntent();
		assertEquals("李家长", intent.getStringExtra("name"));
		assertEquals("20001", intent.getStringExtra("id"));
		assertEquals(1, intent.getIntExtra("count", 0));
		phone.back();
		assertEquals(screen, phone.waitForScreen(ScrollViewMenuActivity.class, 5000));
		// Only 20002's message is still unread once the chat with 20001 has been seen.
		assertEquals("1", badge.getText().toString()); // 张家长's message is still unread

		screen.findViewById(R.id.publicpush).performClick();
		phone.settle();
		intent = phone.waitForScreen(ChatActivity.class, 5000).getIntent();
		assertEquals("群发消息", intent.getStringExtra("name"));
		// Group send from the first tab opens the chat with class id 301.
		assertEquals("301", intent.getStringExtra("id"));
		phone.back();

		screen.findViewById(R.id.btn_message).performClick();
		assertNotNull(phone.waitForScreen(MessageActivity.class, 5000));
		// Opening the message list resets the unread count to 0, so the badge is hidden on return.
		assertEquals(0, DateUtilImpl.getDateUtil().getDate(screen));
		phone.back();
		assertEquals(screen, phone.waitForScreen(ScrollViewMenuActivity.class, 5000));
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void parentSeesTheirChildrensTeachersWithoutTabsOrGroupSend() {
		ScrollViewMenuActivity screen = openClasses(login("15300000002"), true);
		ListView list = screen.findViewById(R.id.listvhide);
		// A parent has no class tab bar and no group send button.
		assertEquals(View.GONE, screen.findViewById(R.id.relative).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.publicpush).getVisibility());
		assertEquals(1, list.getChildCount());
		assertEquals("王老师", text(list.getChildAt(0), R.id.itemtext));
		// A parent sees the teacher's subject in itemsub; a teacher's rows leave it empty.
		assertEquals("语文教师：", text(list.getChildAt(0), R.id.itemsub));
		assertEquals("", text(list.getChildAt(0), R.id.numtext));
	}

	@Test
	public void messageArrivingWhileOpenShowsTheUnreadBadge() throws Exception {
		ScrollViewMenuActivity screen = openClasses(login("13300000001"), true);
		TextView badge = screen.findViewById(R.id.menu_num);
		assertEquals(View.GONE, badge.getVisibility());
		// 张家长's row (nothing unread) reused for 李家长's (the offline message) shows the count
		ListView list = screen.findViewById(R.id.listvhide);
		// Rebinding 20002's laid-out row (no count) for position 0 must still show 20001's count
		// of 1, so a reused row must not keep the old value.
		assertEquals("1", text(list.getAdapter().getView(0, list.getChildAt(1), list), R.id.numtext));
		sendAs("20002", "张家长", "10001", "老师您好");
		assertTrue(phone.waitFor(() -> badge.getVisibility() == View.VISIBLE, 10000));
		// The message makes the count go from 0 to 1 while the screen is open.
		assertEquals(1, DateUtilImpl.getDateUtil().getDate(screen));
	}

	@Test
	public void teacherWithoutClassesGetsTheTip() {
		// This user teaches no classes, so no person list appears and the tip is awaited instead.
		openClasses(login("18100000004"), false);
		assertTrue(phone.waitFor(() -> phone.texts().contains("没有相关 任教信息"), 10000));
	}

	@Test
	public void portalDownShowsNetworkTip() {
		MainActivity main = login("13300000001");
		// Stopping the server before opening makes the portal request fail: a network tip shows
		// and no tabs are added.
		server.stop();
		ScrollViewMenuActivity screen = openClasses(main, false);
		assertTrue(phone.waitFor(() -> phone.texts().contains("网络异常"), 15000));
		assertFalse(((LinearLayout) screen.findViewById(R.id.linearLayoutMenu)).getChildCount() > 0);
	}
}
