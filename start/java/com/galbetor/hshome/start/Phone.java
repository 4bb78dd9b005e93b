package com.galbetor.hshome.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Plays the phone's part around the app under Robolectric (its host): the task list that the app
 * reads, mounted external storage, the launcher, the activity stack that follows the app's
 * startActivity and finish calls, and the screen that a person sees. The start and the tests use it.
 */
public class Phone {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents that other programs of the phone (installer, settings, gallery) would handle. */
	public final List<Intent> outside = new ArrayList<>();
	/**
	 * When the main looper was last advanced. settle moves it on by the real time passed since
	 * then.
	 */
	private long clock = System.currentTimeMillis();
	/** Told of each screen as it opens (the start shows it). */
	public Consumer<Activity> onScreen = activity -> { };

	/** This phone's device id, as the app reads it from TelephonyManager. */
	public static final String DEVICE_ID = "860000000000001";

	public Phone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		// Each created or resumed activity becomes the task's top and base, so getRunningTasks
		// reports the screen in front.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override public void onActivityResumed(Activity activity) { setTop(activity); }
			@Override public void onActivityCreated(Activity activity, Bundle state) { setTop(activity); }
			@Override public void onActivityStarted(Activity activity) { }
			@Override public void onActivityPaused(Activity activity) { }
			@Override public void onActivityStopped(Activity activity) { }
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
			@Override public void onActivityDestroyed(Activity activity) { }
		});
	}

	/** The running task's top activity, as ActivityManager.getRunningTasks tells it on a phone. */
	private void setTop(Activity activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity.getComponentName();
		task.baseActivity = activity.getComponentName();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(new ArrayList<>(Collections.singletonList(task)));
	}

	/** Starts the manifest's launcher activity, as a tap on the app's icon does. */
	public Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		// The manifest must declare a launcher activity in this package; otherwise info is null
		// and this throws.
		main.setClassName(app, info.activityInfo.name);
		return start(main);
	}

	/** Starts an activity of the app from an intent, as the system does. */
	public Activity start(Intent intent) {
		// The system's order: the old screen is paused before the new one is created, and stopped
		// only after the new one is set up.
		ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (previous != null && !previous.get().isFinishing()) {
			previous.pause();
		}
		try {
			// The intent must name a component. An intent without one throws here.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			stack.add(controller);
			controller.setup();
			onScreen.accept(controller.get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (previous != null) {
			previous.stop();
		}
		// Runs what setup queued. This may start or finish further screens, so top() can differ
		// from the one just started.
		settle();
		return top();
	}

	/** The activity in front, or null when the app has closed. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/**
	 * Runs what the main thread has queued, its clock keeping pace with real time (count-downs and
	 * delayed posts), then follows started and finished activities.
	 */
	public void settle() {
		long now = System.currentTimeMillis();
		// Delayed posts and count-downs fire as in real time. The first call covers the time since
		// this phone was made.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
		clock = now;
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				// start settles again itself and handles the intents queued after this one, so
				// this call returns here.
				start(next);
				return;
			}
			// Intents with no component or with another package go to outside; no program handles
			// them.
			outside.add(next);
		}
		boolean removed = false;
		// Walks from the top down, so removing index i leaves the lower indices valid.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			if (controller.get().isFinishing() || controller.get().isDestroyed()) {
				stack.remove(i);
				if (!controller.get().isDestroyed()) {
					// After the removal, i equal to the size means this was the screen in front.
					// Only that one is resumed and needs pausing.
					boolean front = i == stack.size();
					if (front) {
						controller.pause();
					}
					controller.stop().destroy();
				}
				removed = true;
			}
		}
		if (removed && !stack.isEmpty() && !top().isDestroyed()) {
			// The new front screen comes back with restart then resume, and what it posts is run.
			stack.get(stack.size() - 1).restart().resume();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the app's background work (AsyncTasks, sockets) until the condition holds. */
	public boolean waitFor(BooleanSupplier condition, long millis) {
		// Polls every 50 ms, settling before each check. Returns false on timeout or interruption
		// and never throws.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			settle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Waits until the activity in front is of this class. */
	public <T extends Activity> T waitForScreen(Class<T> type, long millis) {
		waitFor(() -> type.isInstance(top()), millis);
		// null when time runs out with another screen in front.
		return type.isInstance(top()) ? type.cast(top()) : null;
	}

	/** The back key, pressed and let go: the dialog on screen gets it, else the activity in front. */
	public void back() {
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			if (dialog() != null) {
				dialog().dispatchKeyEvent(key);
			} else {
				// Throws when no screen is left.
				top().dispatchKeyEvent(key);
			}
		}
		settle();
	}

	/** The dialog on screen, if any. */
	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts. An older one still showing behind a closed newer one is
		// not found.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The popup menu on screen, if any. */
	public PopupWindow popup() {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		return popup != null && popup.isShowing() ? popup : null;
	}

	/** Every text a person sees: the screen's, then the dialog's, the popup's and the last tip's. */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		if (top() != null) {
			collect(top().getWindow().getDecorView(), texts);
		}
		if (dialog() != null) {
			collect(dialog().getWindow().getDecorView(), texts);
		}
		if (popup() != null) {
			collect(popup().getContentView(), texts);
		}
		// Robolectric keeps the latest toast, so its text stays here after the tip would have
		// faded. A toast with its own view is read from it, else from its text.
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast.getView() != null) {
			collect(toast.getView(), texts);
		} else if (ShadowToast.getTextOfLatestToast() != null) {
			texts.add(ShadowToast.getTextOfLatestToast());
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A hidden or gone view is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Blank texts are skipped, and texts are trimmed.
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Saves what the screen shows (the dialog over it, if any) as a PNG file. */
	public File screenshot(File file) throws Exception {
		View root = top().getWindow().getDecorView();
		// createBitmap rejects a zero size, so a screen not yet laid out gives a 1x1 picture.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		if (dialog() != null) {
			View view = dialog().getWindow().getDecorView();
			// Half-transparent black dims the screen under the dialog.
			canvas.drawColor(0x88000000);
			canvas.save();
			// Centres the dialog, or starts it at 0 when it is larger. A 400-wide dialog on a
			// 480-wide screen sits at x 40.
			canvas.translate(Math.max(0, (root.getWidth() - view.getWidth()) / 2f),
					Math.max(0, (root.getHeight() - view.getHeight()) / 2f));
			view.draw(canvas);
			canvas.restore();
		}
		if (popup() != null) {
			View view = popup().getContentView().getRootView();
			WindowManager.LayoutParams at = (WindowManager.LayoutParams) view.getLayoutParams();
			canvas.save();
			// the window manager keeps a window on the screen
			canvas.translate(Math.max(0, Math.min(at.x, root.getWidth() - view.getWidth())), at.y);
			view.draw(canvas);
			canvas.restore();
		}
		// The file must have a parent directory in its path, otherwise getParentFile is null and
		// this throws.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
