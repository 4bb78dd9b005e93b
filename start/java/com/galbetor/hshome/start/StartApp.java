package com.galbetor.hshome.start;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galbetor.hshome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): runs the stubs/ server as a process and the app in Robolectric, its host, as a
 * phone would start it, then plays the user's part from the steps in the system property "steps"
 * (separated by ';'): "type ID TEXT", "click ID-or-TEXT", "back", "wait SECONDS", "restart" (close
 * the app and open it again), "server on [DATA-FILE]|off", "sms ID" (types the last
 * SMS code that the server sent into the field ID), "pick FILE" (the gallery or camera that the app
 * opened returns this file), "open NAME" (starts the app's activity NAME by its manifest entry, as
 * "am start" does). After each, it waits for the screen to settle,
 * prints its visible texts and saves it as target/screens/NN-Activity.png. Not a test: surefire runs
 * it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	/**
	 * Read relative to the working directory, as the server process is started from it.
	 */
	private static final String DATA = "stubs/school-data.txt";
	/**
	 * Both the server's classpath and the screenshot folder come from this.
	 */
	private static final String BUILD = System.getProperty("build.dir", "target");

	private Process server;
	private Phone phone;
	private int shots;
	/**
	 * How many entries of phone.outside are already printed, so each is reported only once.
	 */
	private int handed;
	/**
	 * Written by the server's output reader thread and read by the test thread.
	 */
	private volatile String sms;

	@Test
	public void start() throws Exception {
		server(DATA);
		try {
			phone = new Phone();
			phone.onScreen = activity -> print("start of " + activity.getClass().getSimpleName());
			phone.launch();
			show("launch");
			// An unset or empty property gives a single "", which the length check skips.
			for (String step : System.getProperty("steps", "").split(";")) {
				if (step.trim().length() > 0) {
					step(step.trim());
					show(step.trim());
				}
			}
		} finally {
			// Stops the server even when a step throws.
			server(null);
		}
	}

	private void step(String step) throws Exception {
		// The limit of 3 keeps the spaces in the TEXT of "type ID TEXT".
		String[] words = step.split(" ", 3);
		switch (words[0]) {
			case "type":
				((TextView) find(words[1])).setText(words[2]);
				break;
			case "click":
				// Everything after "click " (6 characters), so a text with spaces is found whole.
				click(find(step.substring(6)));
				break;
			case "pick":
				// Answers the last request in phone.outside, the one the app opened most recently.
				Shadows.shadowOf(phone.top()).receiveResult(phone.outside.get(phone.outside.size() - 1),
						Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(words[1]))));
				break;
			case "back":
				phone.back();
				break;
			case "open":
				phone.start(new Intent().setClassName("com.galbetor.hshome", "com.galbetor.hshome." + words[1]));
				break;
			case "wait":
				Thread.sleep(Long.parseLong(words[1]) * 1000);
				break;
			case "restart":
				// Settling after each finish lets the activity below become top; the loop ends
				// once none is left.
				while (phone.top() != null) {
					phone.top().finish();
					phone.settle();
				}
				phone.launch();
				break;
			case "sms":
				((TextView) find(words[1])).setText(sms);
				break;
			case "server":
				// Anything but "on" stops the server; "on" without a file uses DATA.
				server(words[1].equals("on") ? (words.length > 2 ? words[2] : DATA) : null);
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
		}
	}

	/** A tap on the view, or on the layout around it that takes taps: in a list or grid, its item. */
	private void click(View view) {
		View row = view;
		// Stops at the root, whose parent is not a View; that view is then clicked as it is.
		while (!row.isClickable() && row.getParent() instanceof View) {
			if (row.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				return;
			}
			row = (View) row.getParent();
		}
		row.performClick();
	}

	/** A view of the screen, its dialog or popup, by its id name in R.id or by the text it shows. */
	private View find(String name) throws Exception {
		// The topmost window is searched: a popup, else a dialog, else the activity.
		View root = phone.popup() != null ? phone.popup().getContentView()
				: phone.dialog() != null ? phone.dialog().getWindow().getDecorView()
				: phone.top().getWindow().getDecorView();
		try {
			// A name that is an R.id field but not in this window also falls through to the text
			// search.
			View view = root.findViewById(R.id.class.getField(name).getInt(null));
			if (view != null) {
				return view;
			}
		} catch (NoSuchFieldException e) {
			// not an id: a text
		}
		ArrayList<View> found = new ArrayList<>();
		// Android matches case-insensitively on contained text; the first match in tree order is
		// taken.
		root.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		if (found.isEmpty()) {
			throw new IllegalArgumentException("nothing on screen is " + name);
		}
		return found.get(0);
	}

	/** Waits until the screen stops changing (at most 20 s), then shows it. */
	private void show(String step) throws Exception {
		String[] last = {""};
		long[] since = {System.currentTimeMillis()};
		phone.waitFor(() -> {
			String now = phone.top() + " " + phone.dialog() + " " + phone.texts();
			if (!now.equals(last[0])) {
				last[0] = now;
				since[0] = System.currentTimeMillis();
			}
			// Settled once the snapshot has stayed the same for over 2 s.
			return System.currentTimeMillis() - since[0] > 2000;
		}, 20000);
		print(step);
	}

	/** Prints the screen's visible texts and saves it as a PNG. */
	private void print(String step) {
		Activity top = phone.top();
		String name = top == null ? "closed" : top.getClass().getSimpleName();
		System.out.println("== after " + step + ": " + name);
		for (String text : phone.texts()) {
			System.out.println("   " + text);
		}
		for (; handed < phone.outside.size(); handed++) {
			System.out.println("   handed to another program of the phone: " + phone.outside.get(handed));
		}
		if (top != null) {
			try {
				// Numbered from 01; the 100th screen gives "100-...".
				File file = phone.screenshot(new File(BUILD + "/screens", String.format("%02d-%s.png", ++shots, name)));
				System.out.println("   (" + file + ")");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the school's server replacement (stubs/) as a process on a data file, or (null) stops it. */
	private void server(String data) throws Exception {
		if (server != null) {
			server.destroy();
			// Waiting for the exit lets the next server bind the same ports.
			server.waitFor();
			server = null;
		}
		if (data != null) {
			// Merging stderr lets the reader thread print it and keeps that pipe from filling.
			server = new ProcessBuilder("java", "-Dfile.encoding=UTF-8", "-cp", BUILD + "/test-classes",
					"schoolserver.SchoolServer", data).redirectErrorStream(true).start();
			// Captured because the field may be replaced or nulled while the thread runs.
			Process started = server;
			new Thread(() -> {
				try (BufferedReader out = new BufferedReader(new InputStreamReader(started.getInputStream(), "UTF-8"))) {
					for (String line; (line = out.readLine()) != null; ) {
						System.out.println("[server] " + line);
						if (line.startsWith("SMS to ")) {
							// The last word is the code: "SMS to PHONE: CODE" gives CODE.
							sms = line.substring(line.lastIndexOf(' ') + 1);
						}
					}
				} catch (Exception e) {
					// the server has ended
				}
			}).start();
			// the app's quit ends this process with System.exit: the server goes with it
			Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
			// Polls port 80 up to 100 times, 100 ms apart (about 10 s); it returns silently if the
			// port never opens.
			for (int i = 0; i < 100; i++) {
				try (Socket socket = new Socket("127.0.0.1", 80)) {
					return;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
		}
	}
}
