/*
 * Robolectric tests of the conversation list, the unread total and the message notification for
 * the teacher account. A raw socket peer drives them against the stub server. The helpers read
 * whatever screen is on top. unread() is the app's stored unread total, row finds a conversation
 * row by its visible name, and cell returns a TextView's text only when it is visible, so a hidden
 * badge reads as empty. The tests cover refreshing the list and opening a chat, the notification
 * when no conversation is open, each notification naming its own sender, and school messages being
 * stored and listed.
 */
package com.galbetor.hshome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galbetor.hshome.chat.ChatActivity;
import com.galbetor.hshome.chat.ScrollViewMenuActivity;
import com.galbetor.hshome.utils.DateUtilImpl;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

/** The conversation list, notifications and school messages of 王老师 (10001), with 李家长 (20001) as a raw client. */
public class ConversationTest extends AppTestCase {

	ShadowNotificationManager notifications() {
		// Robolectric's shadow records every notification posted through the top screen's manager.
		return shadowOf((NotificationManager) phone.top().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	int unread() {
		// The school message delivered at login already makes this 1 before the peer sends
		// anything.
		return DateUtilImpl.getDateUtil().getDate(phone.top());
	}

	ListView list() {
		return (ListView) phone.top().findViewById(R.id.msg_list);
	}

	/** The conversation row of this person on screen. */
	View row(String name) {
		// Only rows currently laid out are children of the ListView, so a row scrolled off screen
		// returns null.
		for (int i = 0; i < list().getChildCount(); i++) {
			if (cell(list().getChildAt(i), R.id.list_name).equals(name)) {
				return list().getChildAt(i);
			}
		}
		return null;
	}

	static String cell(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		// Invisible and gone views both read as an empty string, so an empty count means the badge
		// is hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void conversationListRefreshesAndOpensTheChat() throws Exception {
		MainActivity main = login("13300000001");
		// The peer logs in with the chat code, 1001, and the tests wait for its heartbeat answer.
		Peer peer = new Peer(phone, "20001", "李家长", "1001");
		peer.send("1002", "10001", "消息一");
		peer.send("1002", "10001", "消息二");
		// 3 is the school message plus the peer's two chat messages.
		assertTrue(phone.waitFor(() -> unread() == 3, 10000));
		((GridView) main.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		phone.waitForScreen(ScrollViewMenuActivity.class, 5000).findViewById(R.id.btn_message).performClick();
		phone.settle();
		View row = row("李家长");
		// Expects the latest content, the peer header's time in the list's month-day hour:minute
		// form, and that conversation's unread count of 2.
		assertEquals("消息二 09-05 10:00 2", cell(row, R.id.list_content) + " " + cell(row, R.id.list_date) + " " + cell(row, R.id.list_num));
		// a message while the list is open refreshes it
		peer.send("1002", "10001", "在吗");
		assertTrue(phone.waitFor(() -> cell(row("李家长"), R.id.list_content).equals("在吗"), 10000));
		// The conversation's count rose from 2 to 3 with the new message.
		assertEquals("3", cell(row("李家长"), R.id.list_num));

		list().performItemClick(row("李家长"), list().indexOfChild(row("李家长")), 0);
		ChatActivity chat = phone.waitForScreen(ChatActivity.class, 5000);
		// The chat screen receives the sender id and the unread count as intent extras.
		assertEquals("20001 3", chat.getIntent().getStringExtra("id") + " " + chat.getIntent().getIntExtra("count", 0));
		assertTrue(phone.texts().contains("李家长"));
		phone.back();
		// After returning from the chat, its messages count as read and the badge is hidden.
		assertEquals("", cell(row("李家长"), R.id.list_num));
		// the school's row (one unread) reused for 李家长's (none read) shows no count
		View reused = list().getAdapter().getView(list().indexOfChild(row("李家长")), row("学校"), list());
		assertEquals("", cell(reused, R.id.list_num));
		// The list's back button finishes the list and returns to the menu screen.
		phone.top().findViewById(R.id.msg_back).performClick();
		phone.settle();
		assertTrue(phone.top() instanceof ScrollViewMenuActivity);
	}

	@Test
	public void messageWithNoConversationOpenIsNotifiedAndTheNotificationOpensTheList() throws Exception {
		login("13300000001");
		Peer peer = new Peer(phone, "20001", "李家长", "1001");
		// Only the school message is counted so far, because the peer has sent nothing yet.
		assertTrue(phone.waitFor(() -> unread() == 1, 10000));
		// no new notification within five whole seconds of the last: the school message's has just been posted
		long quiet = System.currentTimeMillis() + 6500;
		phone.waitFor(() -> System.currentTimeMillis() > quiet, 8000);
		// A 1011 message. The list shows the fixed picture label checked at the end, not the
		// payload.
		peer.send("1011", "10001", "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==---");
		assertTrue(phone.waitFor(() -> unread() == 2, 10000));
		// Every message is read under id 1000, so each new notification replaces the one before.
		Notification n = notifications().getNotification(1000);
		assertEquals("新消息 新消息 李家长发来消息", n.tickerText + " " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ " " + n.extras.getCharSequence(Notification.EXTRA_TEXT));

		// Replays the notification's saved intent as a tap would. The opened list clears all
		// notifications.
		phone.start(shadowOf(n.contentIntent).getSavedIntent());
		assertTrue(phone.top() instanceof MessageActivity);
		assertTrue(notifications().getAllNotifications().isEmpty());
		assertEquals("图片", cell(row("李家长"), R.id.list_content));
	}

	/** The sender that the notification's intent names. */
	String notifiedSender() {
		Intent tap = shadowOf(notifications().getNotification(1000).contentIntent).getSavedIntent();
		return tap.getStringExtra("id") + " " + tap.getStringExtra("name");
	}

	@Test
	public void eachNotificationNamesItsOwnSender() throws Exception {
		login("13300000001");
		Peer peer = new Peer(phone, "20001", "李家长", "1001");
		// This peer logs in with the video code, 1101.
		Peer video = new Peer(phone, "20002", "张家长", "1101");
		// the school message's notification is posted at login
		assertTrue(phone.waitFor(() -> unread() == 1, 10000));
		// A 1102 from the video peer is counted and notified at once, with no quiet wait after the
		// school notification.
		video.send("1102", "10001", "null::dmlkZW8=>-<");
		assertTrue(phone.waitFor(() -> unread() == 2, 10000));
		// The notification's intent carries the video peer's id and name.
		assertEquals("20002 张家长", notifiedSender());
		// a chat message is notified once five whole seconds have passed since the last
		long quiet = System.currentTimeMillis() + 6500;
		phone.waitFor(() -> System.currentTimeMillis() > quiet, 8000);
		peer.send("1002", "10001", "在吗");
		assertTrue(phone.waitFor(() -> unread() == 3, 10000));
		// The newer chat notification replaced the video one and names the chat peer.
		assertEquals("20001 李家长", notifiedSender());
	}

	@Test
	public void schoolMessagesAreStoredAndListed() {
		MainActivity main = login("13300000001");
		// A 1008 line carrying the user id has reached the server during login.
		assertTrue(server.tcpLines.stream().anyMatch(l -> l.startsWith("1008 10001")));
		assertTrue(phone.waitFor(() -> unread() == 1, 10000));
		// The notification text for a school message is fixed and does not name a person.
		assertEquals("学校发来消息", notifications().getNotification(1000).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		phone.start(new Intent(main, MessageActivity.class));
		// The school row shows the message text and an unread count of 1.
		assertEquals("新学期9月2日开学，请按时到校。 1", cell(row("学校"), R.id.list_content) + " " + cell(row("学校"), R.id.list_num));
		// The message is stored once in the local database under user id 00001.
		assertEquals(1, DSAplication.dbHepler.findUserByUserID("00001").size());
	}
}
