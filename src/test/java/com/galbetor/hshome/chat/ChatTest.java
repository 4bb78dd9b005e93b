package com.galbetor.hshome.chat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galbetor.hshome.AppTestCase;
import com.galbetor.hshome.DSAplication;
import com.galbetor.hshome.R;
import com.galbetor.hshome.ShowBigImageActivity;
import com.galbetor.hshome.VerificationActivity;
import com.galbetor.hshome.EnterActivity;
import com.galbetor.hshome.info.ListInfo;
import com.galbetor.hshome.utils.DateUtilImpl;
import com.galbetor.hshome.utils.PlayerMeidaVoice;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import schoolserver.SchoolServer;

/** The chat screen of 王老师 (10001), with 李家长 (20001) as a raw client of the message server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends AppTestCase {

	ChatActivity open(String name, String id) {
		// The count extra is 0, so the chat is opened as if nothing were unread.
		phone.start(new Intent(phone.top(), ChatActivity.class).putExtra("name", name).putExtra("id", id).putExtra("count", 0));
		ChatActivity chat = phone.waitForScreen(ChatActivity.class, 5000);
		// the portal's offline message from 李家长 is stored and shown first
		assertTrue(!id.equals("20001") || phone.waitFor(() -> list(chat).getCount() > 0, 10000));
		return chat;
	}

	ListView list(Activity chat) {
		return (ListView) chat.findViewById(R.id.listview);
	}

	ChatMsgEntity last(Activity chat) {
		// The adapter's last item is the newest message, whether or not its row has been laid out.
		return (ChatMsgEntity) list(chat).getAdapter().getItem(list(chat).getCount() - 1);
	}

	/** A view of the newest row on screen. */
	<T extends View> T lastRow(Activity chat, int id) {
		// Settling first runs the queued layout, so the list's last child is the newest row on
		// screen rather than a stale one.
		phone.settle();
		return list(chat).getChildAt(list(chat).getChildCount() - 1).findViewById(id);
	}

	static byte[] png(int color) {
		// A 40 by 30 bitmap of one colour, so any pixel read back (such as 5,5) must equal the
		// colour given.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the bytes the peer decodes can be compared with this array.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Taps the button, and the gallery answers the pick with a file of these bytes. */
	void pick(Activity chat, int button, byte[] bytes) throws Exception {
		// The click should send an ACTION_PICK intent; Phone.settle puts intents outside the app's
		// package into phone.outside, where the last one is taken as the request.
		chat.findViewById(button).performClick();
		phone.settle();
		File file = File.createTempFile("picked", null);
		Files.write(file.toPath(), bytes);
		Intent request = phone.outside.get(phone.outside.size() - 1);
		assertEquals(Intent.ACTION_PICK, request.getAction());
		// Replays the gallery's answer into onActivityResult with the temp file's URI, as the
		// picker would.
		shadowOf(chat).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	static String base64(byte[] bytes) {
		// The basic encoder adds no line breaks; the tests decode what the app sends with the MIME
		// decoder, which skips them.
		return Base64.getEncoder().encodeToString(bytes);
	}

	@Test
	public void openingStoresOfflineMessagesThenShowsHistoryPages() throws Exception {
		login("13300000001");
		Peer peer = new Peer(phone, "20001", "李家长", "1001");
		for (int i = 1; i <= 12; i++) {
			peer.send("1002", "10001", "消息" + i);
		}
		// the school message and the 12 are counted once stored
		assertTrue(phone.waitFor(() -> DateUtilImpl.getDateUtil().getDate(phone.top()) == 13, 10000));
		ChatActivity chat = open("李家长", "20001");
		// DSAplication.date holds the id of the open chat while it is shown and goes back to "0"
		// on leaving.
		assertEquals("20001", DSAplication.date.get());
		// Only ten of the thirteen stored messages are shown at first, so the oldest ones (such as
		// 消息3) stay off screen.
		assertTrue(phone.waitFor(() -> list(chat).getCount() == 10, 10000));
		assertTrue(server.offline.isEmpty());
		assertTrue(phone.texts().containsAll(List.of("李家长", "王老师您好，孩子今天请假。")));
		assertFalse(phone.texts().contains("消息3"));
		// Scrolling to the top and reporting an idle scroll state loads the older page: the count
		// goes from 10 to 13 and the first item becomes 消息1.
		list(chat).setSelection(0);
		phone.settle();
		shadowOf(list(chat)).getOnScrollListener().onScrollStateChanged(list(chat), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(13, list(chat).getCount());
		assertEquals("消息1", ((ChatMsgEntity) list(chat).getAdapter().getItem(0)).getText());
		phone.back();
		assertEquals("0", DSAplication.date.get());
	}

	@Test
	public void textIsRelayedBothWays() throws Exception {
		login("13300000001");
		Peer peer = new Peer(phone, "20001", "李家长", "1001");
		ChatActivity chat = open("李家长", "20001");
		// A send with an empty box comes first; the count of exactly one 1002 line below shows
		// that it sent nothing.
		chat.findViewById(R.id.btn_send).performClick();
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("明天见");
		chat.findViewById(R.id.btn_send).performClick();
		String got = peer.await(phone, "5002");
		// The peer's line starts with 5002 and the sender's id and name, and ends with the text.
		assertTrue(got, got.startsWith("5002 10001王老师") && got.endsWith("明天见"));
		assertEquals(1, server.tcpLines.stream().filter(l -> l.startsWith("1002")).count());
		assertFalse(last(chat).getMsgType());
		peer.send("1002", "10001", "好的谢谢");
		assertTrue(phone.waitFor(() -> phone.texts().contains("好的谢谢"), 10000));
		assertTrue(last(chat).getMsgType());
		// Three rows: the stored offline message, the sent one and the reply.
		assertEquals(3, list(chat).getCount());
		assertTrue(phone.texts().contains("明天见"));
	}

	@Test
	public void anotherPersonsMessageWhileAChatIsOpenIsStoredAndCountedNotShown() throws Exception {
		login("13300000001");
		Peer other = new Peer(phone, "20002", "张家长", "1001");
		ChatActivity chat = open("李家长", "20001");
		// The unread count before the other user's message, so the check below wants exactly one
		// more.
		int unread = DateUtilImpl.getDateUtil().getDate(chat);
		other.send("1002", "10001", "张家长的消息");
		assertTrue(phone.waitFor(() -> DateUtilImpl.getDateUtil().getDate(chat) == unread + 1, 10000));
		// The open chat still shows its single row: a message from 20002 does not enter 20001's
		// chat.
		assertEquals(1, list(chat).getCount());
		ListInfo row = DSAplication.dbHepler.findListByUserID("20002").get(0);
		// The list row for 20002 holds the last text and an unread count of 1.
		assertEquals("张家长的消息 1", row.getListContent() + " " + row.getListCount());
	}

	@Test
	public void imageIsSentReceivedAndOpened() throws Exception {
		login("13300000001");
		Peer peer = new Peer(phone, "20001", "李家长", "1001");
		ChatActivity chat = open("李家长", "20001");
		byte[] blue = png(0xFF3366CC);
		pick(chat, R.id.sendimage, blue);
		String got = peer.await(phone, "5011");
		// The Base64 payload starts after the first 40 characters and ends at the last "---"; the
		// decoded bytes must equal the picked PNG.
		assertArrayEquals(blue, Base64.getMimeDecoder().decode(got.substring(40, got.lastIndexOf("---"))));
		// getIsImage is "1" for images, "2" for voice and "3" for video, as the waits below use.
		assertEquals("1", last(chat).getIsImage());

		peer.send("1011", "10001", base64(png(0xFFCC3333)) + "---");
		assertTrue(phone.waitFor(() -> last(chat).getMsgType() && "1".equals(last(chat).getIsImage()), 10000));
		String path = last(chat).getImage();
		// A received image is saved in the user's own image folder, and its path is kept in the
		// row.
		assertTrue(path, path.contains("/10001/image/"));
		assertEquals(0xFFCC3333, BitmapFactory.decodeFile(path).getPixel(5, 5));
		lastRow(chat, R.id.msg_image).performClick();
		// A tap on the image opens the big-image screen with the saved path in the img extra.
		assertEquals(path, phone.waitForScreen(ShowBigImageActivity.class, 5000).getIntent().getStringExtra("img"));
	}

	@Test
	public void voiceIsRecordedSentReceivedAndPlayed() throws Exception {
		login("13300000001");
		Peer peer = new Peer(phone, "20001", "李家长", "1001");
		ChatActivity chat = open("李家长", "20001");
		TextView voice = chat.findViewById(R.id.sendvoice);
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
		// a press shorter than a second sends nothing
		voice.dispatchTouchEvent(down);
		voice.dispatchTouchEvent(up);
		// The short press shows a toast, which texts() collects as the latest tip.
		assertTrue(phone.texts().contains("录音时间太短"));
		voice.dispatchTouchEvent(down);
		// While held, the button's label changes to the release prompt.
		assertEquals("松开 发送", voice.getText().toString());
		// the microphone is the phone's: it records into the file that the recorder names
		byte[] clip = "#!AMR\nclip".getBytes(UTF_8);
		// No microphone runs under the test, so the clip is written straight into the file the
		// chat named in its voicePath field.
		Files.write(Paths.get((String) ReflectionHelpers.getField(chat, "voicePath")), clip);
		long start = System.currentTimeMillis();
		// Waits more than 1100 ms of real time, so the press lasts over a second and the clip is
		// sent.
		phone.waitFor(() -> System.currentTimeMillis() - start > 1100, 3000);
		voice.dispatchTouchEvent(up);
		String got = peer.await(phone, "5012");
		// The three characters after the first 40 are "1  ", the same one-second length that the
		// row shows in record_time.
		assertEquals("1  ", got.substring(40, 43));
		assertArrayEquals(clip, Base64.getMimeDecoder().decode(got.substring(43, got.lastIndexOf("%%%"))));
		assertEquals(1, server.tcpLines.stream().filter(l -> l.startsWith("1012")).count());
		assertEquals("1", ((TextView) lastRow(chat, R.id.record_time)).getText().toString());

		// An incoming clip gives its length ("2") before the Base64 and ends with "%%%"; the row
		// then shows 2.
		peer.send("1012", "10001", "2  " + base64(clip) + "%%%");
		assertTrue(phone.waitFor(() -> last(chat).getMsgType() && "2".equals(last(chat).getIsImage()), 10000));
		// A voice row's text holds the saved file's path before "--".
		String path = last(chat).getText().split("--")[0];
		assertTrue(path, path.contains("/10001/voice/"));
		assertArrayEquals(clip, Files.readAllBytes(Paths.get(path)));
		assertEquals("2", ((TextView) lastRow(chat, R.id.record_time)).getText().toString());
		// Without media info for this source the shadow player cannot prepare it; 2000 ms gives
		// the clip a length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
		lastRow(chat, R.id.linya).performClick();
		assertTrue(PlayerMeidaVoice.playState);
		// a message rebinds the rows; a tap on the playing clip then reaches the player that plays it
		peer.send("1002", "10001", "好");
		assertTrue(phone.waitFor(() -> "好".equals(last(chat).getText()), 10000));
		phone.settle();
		// The second row from the end is the voice clip; tapping it again must reach the player
		// already playing it, with no assertion beyond not throwing.
		list(chat).getChildAt(list(chat).getChildCount() - 2).findViewById(R.id.linya).performClick();
	}

	@Test
	public void videoIsSentOnTheVideoConnectionReceivedAndOpened() throws Exception {
		login("13300000001");
		// This peer logs in with 1101 rather than 1001, so it receives the lines sent on the video
		// connection.
		Peer video = new Peer(phone, "20001", "李家长", "1101");
		ChatActivity chat = open("李家长", "20001");
		pick(chat, R.id.sendvedio, "video-bytes".getBytes(UTF_8));
		String got = video.await(phone, "5102");
		assertTrue(server.tcpLines.stream().anyMatch(l -> l.startsWith("1102 10001")));
		// The sent video is the Base64 between "::" and the last ">-<".
		assertEquals("video-bytes", new String(Base64.getMimeDecoder().decode(got.substring(got.indexOf("::") + 2, got.lastIndexOf(">-<"))), UTF_8));

		byte[] thumb = png(0xFF33AA33);
		// An incoming video is the thumbnail's Base64, "::", the video's Base64, then ">-<".
		video.send("1102", "10001", base64(thumb) + "::" + base64("other-video".getBytes(UTF_8)) + ">-<");
		assertTrue(phone.waitFor(() -> last(chat).getMsgType() && "3".equals(last(chat).getIsImage()), 10000));
		// A video row's text is the video path and the thumbnail path, split at ":".
		String[] paths = last(chat).getText().split(":");
		assertEquals("other-video", new String(Files.readAllBytes(Paths.get(paths[0])), UTF_8));
		assertArrayEquals(thumb, Files.readAllBytes(Paths.get(paths[1])));
		// The thumbnail is set on the row later, so the test waits for a BitmapDrawable rather
		// than reading it at once.
		assertTrue(phone.waitFor(() -> ((ImageView) lastRow(chat, R.id.msg_video)).getDrawable() instanceof BitmapDrawable, 5000));
		lastRow(chat, R.id.viedo).performClick();
		phone.settle();
		Intent player = phone.outside.get(phone.outside.size() - 1);
		// A tap hands the saved file to another app with ACTION_VIEW and the video/mp4 type, which
		// Phone records in outside.
		assertEquals(Intent.ACTION_VIEW + " " + Uri.fromFile(new File(paths[0])) + " video/mp4",
				player.getAction() + " " + player.getData() + " " + player.getType());
	}

	@Test
	public void mediaArrivingAfterTheCardIsMountedIsSavedWhole() throws Exception {
		// no card at login: the main screen makes no folders for this user
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		login("13300000001");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Peer peer = new Peer(phone, "20001", "李家长", "1001");
		Peer video = new Peer(phone, "20001", "李家长", "1101");
		ChatActivity chat = open("李家长", "20001");
		peer.send("1011", "10001", base64(png(0xFFCC3333)) + "---");
		assertTrue(phone.waitFor(() -> "1".equals(last(chat).getIsImage()), 10000));
		assertEquals(0xFFCC3333, BitmapFactory.decodeFile(last(chat).getImage()).getPixel(5, 5));
		// the voice and the video hold the digits 1006 in their Base64
		byte[] clip = Base64.getDecoder().decode("ab1006cd1006");
		peer.send("1012", "10001", "2  " + base64(clip) + "%%%");
		assertTrue(phone.waitFor(() -> "2".equals(last(chat).getIsImage()), 10000));
		assertArrayEquals(clip, Files.readAllBytes(Paths.get(last(chat).getText().split("--")[0])));
		video.send("1102", "10001", base64(png(0xFF33AA33)) + "::" + base64(clip) + ">-<");
		assertTrue(phone.waitFor(() -> "3".equals(last(chat).getIsImage()), 10000));
		// The video path is the part before the first ":".
		assertArrayEquals(clip, Files.readAllBytes(Paths.get(last(chat).getText().split(":")[0])));
	}

	@Test
	public void groupSendReachesEveryMemberOfTheClass() throws Exception {
		login("13300000001");
		Peer peer = new Peer(phone, "20001", "李家长", "1001");
		// Id 301 with this name opens the group chat for the first class.
		ChatActivity chat = open("群发消息", "301");
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("明天春游");
		chat.findViewById(R.id.btn_send).performClick();
		pick(chat, R.id.sendimage, png(0xFF000000));
		assertTrue(peer.await(phone, "5002").endsWith("明天春游"));
		assertTrue(peer.await(phone, "5011").endsWith("---"));
		// Group lines carry the class id 301 at offset 40, for the text line (1010) and the image
		// line (1013).
		assertTrue(server.tcpLines.stream().anyMatch(l -> l.startsWith("1010 10001") && l.startsWith("301  ", 40)));
		assertTrue(server.tcpLines.stream().anyMatch(l -> l.startsWith("1013 10001") && l.startsWith("301  ", 40)));
		// 张家长 (20002) is not connected: both wait for him as offline messages
		assertTrue(phone.waitFor(() -> server.offline.size() == 3, 5000));
		// An offline image is stored with 图片 as its text.
		assertEquals("[20002 明天春游, 20002 图片]", server.offline.subList(1, 3).stream().map(o -> o.to() + " " + o.msg()).toList().toString());
	}

	@Test
	public void connectionStateAndLoginElsewhereShowOnTheChat() throws Exception {
		login("13300000001");
		// tv_notice is the connection notice, hidden while connected.
		View notice = open("李家长", "20001").findViewById(R.id.tv_notice);
		assertEquals(View.GONE, notice.getVisibility());
		server.stop();
		assertTrue(phone.waitFor(() -> notice.getVisibility() == View.VISIBLE, 10000));
		// A new server on the same ports and data replaces the stopped one, and the field points
		// at it.
		SchoolServer restarted = server = SchoolServer.start(Paths.get("stubs/school-data.txt"), 80, 5060, 5051);
		assertTrue(phone.waitFor(() -> notice.getVisibility() == View.GONE, 15000));
		// Waits for the reconnected app to send a 1008 line with its id; the result is not
		// asserted.
		phone.waitFor(() -> restarted.tcpLines.stream().anyMatch(l -> l.startsWith("1008 10001")), 15000);

		// the same user logs in on another phone
		new Peer(phone, "10001", "王老师", "1001");
		assertTrue(phone.waitFor(() -> phone.dialog() != null, 10000));
		assertTrue(phone.texts().contains("您的账号已在127.0.0.1登陆，是否重新登陆？"));
		phone.dialog().findViewById(R.id.btn_confir).performClick();
		assertTrue(phone.waitFor(() -> phone.top() instanceof EnterActivity || phone.top() instanceof VerificationActivity, 5000));
		// Confirming logs out: the user id is reset to 0 and the stored user list is gone.
		assertEquals(0, DSAplication.getUserInfo().getUserId());
		assertEquals(null, DSAplication.dbHepler.findListAllUser());
	}
}
