/*
 * Tests the person picker reached straight from its activity after login: a spinner of the
 * teacher's classes fills the list with that class's people, and a row or the group send button
 * opens a chat. Parents see their teachers with subjects and no group send, and a teacher without
 * classes gets a tip.
 */
package com.galbetor.hshome.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galbetor.hshome.AppTestCase;
import com.galbetor.hshome.R;
import com.galbetor.hshome.info.ClassInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** InteractionActivity, started by its manifest entry after login, against the stubs/ portal. */
public class InteractionTest extends AppTestCase {

	private InteractionActivity open(String tel) {
		login(tel);
		// The screen is started with the application as context, not the top activity.
		phone.start(new Intent(RuntimeEnvironment.getApplication(), InteractionActivity.class));
		return phone.waitForScreen(InteractionActivity.class, 5000);
	}

	/** The names in the person list once it shows this many rows. */
	private String names(ListView list, int rows) {
		// Waits for the adapter count and the laid-out rows to reach the given number, so every
		// row can be read.
		assertTrue(phone.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows
				&& list.getChildCount() == rows, 10000));
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < rows; i++) {
			View row = list.getChildAt(i);
			TextView sub = row.findViewById(R.id.itemsub);
			// A visible subject is put before the name, as in "语文：王老师".
			b.append(sub.getVisibility() == View.VISIBLE ? sub.getText() : "")
					.append(((TextView) row.findViewById(R.id.itemtext)).getText()).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void teacherPicksClassSeesPeopleAndOpensChats() {
		InteractionActivity screen = open("13300000001");
		Spinner classes = screen.findViewById(R.id.select);
		ListView list = screen.findViewById(R.id.listview);
		assertEquals("李家长 张家长", names(list, 2));
		assertEquals(2, classes.getAdapter().getCount());
		assertEquals("三年级一班", ((ClassInfo) classes.getAdapter().getItem(0)).getClassName());
		assertEquals("三年级二班", ((ClassInfo) classes.getAdapter().getItem(1)).getClassName());

		// Choosing the second class reloads the list with that class's one person.
		classes.setSelection(1);
		assertEquals("张家长", names(list, 1));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = phone.waitForScreen(ChatActivity.class, 5000).getIntent();
		assertEquals("张家长", intent.getStringExtra("name"));
		assertEquals("20002", intent.getStringExtra("id"));
		phone.back();

		phone.waitForScreen(InteractionActivity.class, 5000).findViewById(R.id.publicpush).performClick();
		phone.settle();
		intent = phone.waitForScreen(ChatActivity.class, 5000).getIntent();
		assertEquals("群发消息", intent.getStringExtra("name"));
		// Group send from the second class opens the chat with class id 302.
		assertEquals("302", intent.getStringExtra("id"));
	}

	@Test
	public void parentSeesTeachersWithSubjectAndNoGroupSend() {
		InteractionActivity screen = open("15300000002");
		assertEquals("语文：王老师", names((ListView) screen.findViewById(R.id.listview), 1));
		assertEquals(View.GONE, screen.findViewById(R.id.publicpush).getVisibility());
	}

	@Test
	public void teacherWithoutClassesGetsTipAndNoGroupSend() {
		InteractionActivity screen = open("18100000004");
		assertTrue(phone.waitFor(() -> phone.texts().contains("没有相关班级数据"), 10000));
		// The group send button is made INVISIBLE rather than GONE here.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.publicpush).getVisibility());
	}
}
