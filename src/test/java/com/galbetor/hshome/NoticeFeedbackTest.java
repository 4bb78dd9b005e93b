/*
 * Checks the school notice and feedback screens, whose content is web pages from the school
 * server. Robolectric's WebView loads nothing, so show fetches the last URL the screen asked for
 * over HTTP, records it in the WebView history and replays the page-started, title and
 * page-finished callbacks to the screen's clients. follow stands in for a tap on a link and submit
 * for a form post. Tests open each screen from the main grid, then use the back icon and the back
 * key to walk through the web history and out of the screen. Teacher and parent logins differ in
 * which buttons show and in whose feedback is listed.
 */
package com.galbetor.hshome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.galbetor.hshome.feedback.FeedbackActivity;
import com.galbetor.hshome.feedback.FeedbackAdd;
import com.galbetor.hshome.schoolnotice.SchnoticeActivity;
import com.galbetor.hshome.schoolnotice.SchnoticeAdd;

import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The notice and feedback pages; the test plays the WebView's host: it fetches, titles and posts the pages. */
public class NoticeFeedbackTest extends AppTestCase {

	/**
	 * Base of every page URL the screens load; the asserts append a path and query, for example
	 * Announcement/Announcement.aspx?id=10001.
	 */
	private static final String PORTAL = "http://app.portal.example/webapp/";

	@Test
	public void teacherSeesSchoolNoticesAndOpensAddForm() throws Exception {
		MainActivity main = login("13300000001");
		SchnoticeActivity list = open(main, "学校公告", SchnoticeActivity.class);
		WebView web = (WebView) list.findViewById(R.id.webpav);
		// The list page carries the logged-in user's id in its query, 10001 for the teacher.
		assertEquals(PORTAL + "Announcement/Announcement.aspx?id=10001", shadowOf(web).getLastLoadedUrl());
		assertTrue(show(web).contains("开学通知"));
		// The screen title comes from the page's title element, which show delivers through
		// onReceivedTitle.
		assertEquals("阳光实验小学公告", ((TextView) list.findViewById(R.id.title)).getText().toString());

		list.findViewById(R.id.pavilionappaly).performClick();
		SchnoticeAdd add = phone.waitForScreen(SchnoticeAdd.class, 5000);
		WebView form = (WebView) add.findViewById(R.id.webpavapply);
		assertEquals(PORTAL + "Announcement/Apply.aspx?id=10001", shadowOf(form).getLastLoadedUrl());
		assertTrue(show(form).contains("name=\"title\""));
	}

	@Test
	public void parentSeesNoticesWithoutAddButton() throws Exception {
		SchnoticeActivity list = open(login("15300000002"), "学校公告", SchnoticeActivity.class);
		assertTrue(show((WebView) list.findViewById(R.id.webpav)).contains("开学通知"));
		// For the parent login the add button is hidden, not merely disabled.
		assertEquals(View.GONE, list.findViewById(R.id.pavilionappaly).getVisibility());
	}

	@Test
	public void noticeBackIconAndBackKeyWalkThePages() throws Exception {
		MainActivity main = login("13300000001");
		SchnoticeActivity list = open(main, "学校公告", SchnoticeActivity.class);
		list.findViewById(R.id.pavilionback).performClick();
		phone.settle();
		assertTrue(phone.top() instanceof MainActivity);

		list = open(main, "学校公告", SchnoticeActivity.class);
		WebView web = (WebView) list.findViewById(R.id.webpav);
		String html = show(web);
		// Following a link puts a second page into the history, so the back icon returns to the
		// list page and keeps the screen open instead of finishing it.
		follow(web, html, "发布公告");
		list.findViewById(R.id.pavilionback).performClick();
		assertEquals(PORTAL + "Announcement/Announcement.aspx?id=10001", web.getUrl());
		assertTrue(phone.top() == list);

		follow(web, html, "发布公告");
		// The back key first steps the WebView back one page, and only on the list page itself
		// does it leave the screen.
		key(list);
		assertEquals(PORTAL + "Announcement/Announcement.aspx?id=10001", web.getUrl());
		assertTrue(phone.top() == list);
		key(list);
		assertTrue(phone.top() instanceof MainActivity);
	}

	@Test
	public void feedbackPageOpensAddFormAndBackLeaves() throws Exception {
		MainActivity main = login("15300000002");
		FeedbackActivity list = open(main, "意见反馈", FeedbackActivity.class);
		WebView web = (WebView) list.findViewById(R.id.webfeedback);
		assertEquals(PORTAL + "Feedback/Feedbacklist.aspx?id=20001", shadowOf(web).getLastLoadedUrl());
		String html = show(web);
		assertTrue(html.contains("希望增加课后托管。") && html.contains("已收到，正在安排。"));
		// The title counts the user's feedback entries: one for this parent.
		assertEquals("李家长的意见反馈（1条）", ((TextView) list.findViewById(R.id.feedtitle)).getText().toString());

		follow(web, html, "提交反馈");
		// The feedback screen's back icon also walks back one page before it leaves.
		list.findViewById(R.id.feedback).performClick();
		assertEquals(PORTAL + "Feedback/Feedbacklist.aspx?id=20001", web.getUrl());
		follow(web, html, "提交反馈");
		key(list);
		assertTrue(phone.top() == list);

		list.findViewById(R.id.addfeed).performClick();
		FeedbackAdd add = phone.waitForScreen(FeedbackAdd.class, 5000);
		WebView form = (WebView) add.findViewById(R.id.webaddfeed);
		// The add form's URL carries both the user id and the school id.
		assertEquals(PORTAL + "Feedback/AddFeed.aspx?id=20001&schid=S001", shadowOf(form).getLastLoadedUrl());
		assertTrue(show(form).contains("name=\"content\""));
		key(add);
		assertTrue(phone.top() == list);
		// With the history back at the list page, the back icon leaves for the main screen.
		list.findViewById(R.id.feedback).performClick();
		phone.settle();
		assertTrue(phone.top() instanceof MainActivity);
	}

	@Test
	public void postedNoticeAndFeedbackShowOnTheLists() throws Exception {
		MainActivity main = login("13300000001");
		SchnoticeActivity notices = open(main, "学校公告", SchnoticeActivity.class);
		notices.findViewById(R.id.pavilionappaly).performClick();
		SchnoticeAdd addNotice = phone.waitForScreen(SchnoticeAdd.class, 5000);
		WebView form = (WebView) addNotice.findViewById(R.id.webpavapply);
		// The post goes straight to the server from the test, and the form screen does not see it.
		submit(form, show(form), "title=" + enc("运动会") + "&content=" + enc("周五举行运动会。"));
		addNotice.findViewById(R.id.apback).performClick();
		notices.findViewById(R.id.pavilionback).performClick();
		// Leaving and reopening makes the list page load anew, and the fresh load must show the
		// posted notice.
		notices = open(main, "学校公告", SchnoticeActivity.class);
		String html = show((WebView) notices.findViewById(R.id.webpav));
		assertTrue(html.contains("运动会") && html.contains("周五举行运动会。"));
		notices.findViewById(R.id.pavilionback).performClick();

		FeedbackActivity feedback = open(main, "意见反馈", FeedbackActivity.class);
		feedback.findViewById(R.id.addfeed).performClick();
		FeedbackAdd addFeedback = phone.waitForScreen(FeedbackAdd.class, 5000);
		form = (WebView) addFeedback.findViewById(R.id.webaddfeed);
		submit(form, show(form), "content=" + enc("请开放图书馆。"));
		addFeedback.findViewById(R.id.addfeedback).performClick();
		feedback.findViewById(R.id.feedback).performClick();
		feedback = open(main, "意见反馈", FeedbackActivity.class);
		assertTrue(show((WebView) feedback.findViewById(R.id.webfeedback)).contains("请开放图书馆。"));
		// The teacher had no feedback before, so after one post the count is 1.
		assertEquals("王老师的意见反馈（1条）", ((TextView) feedback.findViewById(R.id.feedtitle)).getText().toString());
	}

	/** A tap on the main grid's cell with this label. */
	private <T extends Activity> T open(MainActivity main, String label, Class<T> screen) {
		// Waiting for main first means a call made right after a back click still finds the grid
		// ready.
		phone.waitForScreen(MainActivity.class, 5000);
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// A cell matches when its item's string form contains text= followed by the label;
			// every matching cell is clicked, and with no match nothing is clicked.
			if (grid.getAdapter().getItem(i).toString().contains("text=" + label)) {
				// A null view is passed, so the grid's click listener must work from the position
				// alone.
				grid.performItemClick(null, i, i);
			}
		}
		return phone.waitForScreen(screen, 5000);
	}

	/** The back key, as the phone delivers it. */
	private void key(Activity activity) {
		// Down then up, as a real key press arrives: Activity's default handling tracks the down
		// and acts on the up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		phone.settle();
	}

	/** The host's load of the page last asked for: fetches it, keeps it in the history, tells the clients its title. */
	private String show(WebView web) throws Exception {
		// The URL is whatever the screen last passed to loadUrl, so show must follow every load or
		// navigation.
		String url = shadowOf(web).getLastLoadedUrl();
		String html = read(new URL(url).openConnection());
		// Pushing the URL into the shadow history is what lets canGoBack and goBack work for the
		// back icon and key.
		shadowOf(web).pushEntryToHistory(url);
		Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
		// Every served page must have a title; the non-greedy group takes the first title element.
		assertTrue(title.find());
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		// A screen without a chrome client gets no title callback.
		if (shadowOf(web).getWebChromeClient() != null) {
			shadowOf(web).getWebChromeClient().onReceivedTitle(web, title.group(1));
		}
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		phone.settle();
		return html;
	}

	/** A tap on the page's link with this text: the host asks the WebViewClient. */
	private void follow(WebView web, String html, String text) throws Exception {
		// The link text goes into the pattern unescaped, so it must hold no regex metacharacters;
		// only the first matching link counts.
		Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + text + "</a>").matcher(html);
		assertTrue(link.find());
		// The href is unescaped from &amp; and resolved against the current URL: for example, a
		// relative Apply.aspx?id=10001 on the notice list page gives PORTAL plus
		// Announcement/Apply.aspx?id=10001. The WebViewClient is expected to load it, and show
		// then fetches that load.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new URL(new URL(web.getUrl()), link.group(1).replace("&amp;", "&")).toString());
		show(web);
	}

	/** The page's form sent as the WebView sends it: its hidden fields and the typed ones. */
	private void submit(WebView web, String html, String typed) throws Exception {
		Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\">").matcher(html);
		assertTrue(form.find());
		// The typed fields come first and must already be URL-encoded. Each hidden field then
		// follows as &name=value with only the value encoded, so typed content=x plus a hidden id
		// of 20001 gives content=x&id=20001.
		StringBuilder body = new StringBuilder(typed);
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(html);
		while (hidden.find()) {
			body.append('&').append(hidden.group(1)).append('=').append(enc(hidden.group(2)));
		}
		// The action is resolved against the page URL, so a relative action posts into the page's
		// own folder.
		HttpURLConnection post = (HttpURLConnection) new URL(new URL(web.getUrl()), form.group(1)).openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = post.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Any answer other than 200 fails the test before the body is read.
		assertEquals(200, post.getResponseCode());
		read(post);
	}

	private static String read(java.net.URLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			// The whole body is decoded as UTF-8, whatever charset the server declares.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String enc(String text) throws Exception {
		return URLEncoder.encode(text, "UTF-8");
	}
}
