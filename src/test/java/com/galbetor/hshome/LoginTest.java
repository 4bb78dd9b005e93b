/*
 * Robolectric tests of the login flow against the stub server. They cover the phone-number
 * screen's checks, the SMS-code screen with its countdown and resend, the auto-login of a saved
 * user at start, and the start screen's device and network checks. Helpers launch the app to the
 * number screen, type into a field and tap a button, and then run pending main-thread work.
 * smsScreen waits until the countdown text shows that a code was requested. tcpLine searches every
 * line the server's TCP side has received.
 */
package com.galbetor.hshome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Paths;
import java.time.Duration;

import schoolserver.SchoolServer;

/** Phone number screen, SMS code screen and the auto-login at start, against the stubs/ server. */
public class LoginTest extends AppTestCase {

	/**
	 * Teacher account in the stub data. It logs in as user id 10001.
	 */
	private static final String TEACHER = "13300000001";

	private Activity phoneNumberScreen() {
		// Waits up to ten seconds for the number-entry screen to be on top.
		phone.launch();
		return phone.waitForScreen(VerificationActivity.class, 10000);
	}

	/** Types the text into the field and taps the button, as a user does. */
	private void type(Activity screen, int field, String text, int button) {
		((EditText) screen.findViewById(field)).setText(text);
		// settle runs the main-thread work the click queued, so its toasts and screen changes are
		// visible to the next check.
		screen.findViewById(button).performClick();
		phone.settle();
	}

	/** Enters the number and waits for the SMS screen to have its code (the countdown running). */
	private Verification2Activity smsScreen(Activity numbers, String tel) {
		type(numbers, R.id.verificationedit, tel, R.id.getverification);
		Verification2Activity sms = phone.waitForScreen(Verification2Activity.class, 5000);
		TextView countdown = (TextView) sms.findViewById(R.id.countdown);
		// The countdown text appears only after a code request has been made, so this marks the
		// screen as ready.
		phone.waitFor(() -> countdown.getText().toString().endsWith("秒后重新获取验证码"), 10000);
		return sms;
	}

	private boolean tcpLine(String start) {
		return server.tcpLines.stream().anyMatch(l -> l.startsWith(start));
	}

	@Test
	public void phoneNumberNeedsElevenDigitsWithListedPrefix() {
		Activity screen = phoneNumberScreen();
		// Ten digits fail the length check, and no request is sent.
		type(screen, R.id.verificationedit, "1330000000", R.id.getverification);
		assertTrue(phone.texts().contains("请输入合格的手机号码"));
		// Eleven digits with a prefix that is not allowed are refused, and the screen stays.
		type(screen, R.id.verificationedit, "13900000001", R.id.getverification);
		assertTrue(phone.texts().contains("当前手机号段不符合"));
		assertEquals(screen, phone.top());
		// An accepted number opens the SMS screen and is passed to it as the phone extra.
		type(screen, R.id.verificationedit, "18100000004", R.id.getverification);
		assertEquals("18100000004", phone.waitForScreen(Verification2Activity.class, 5000).getIntent().getStringExtra("phone"));
	}

	@Test
	public void smsCodeAskedAgainAfterCountdownLogsInOverBothConnections() {
		Activity numbers = phoneNumberScreen();
		Verification2Activity sms = smsScreen(numbers, TEACHER);
		TextView countdown = (TextView) sms.findViewById(R.id.countdown);
		// Tapping during the countdown sends no new request, so the count stays at 1.
		countdown.performClick();
		phone.settle();
		assertEquals(1, (int) server.codeRequests.get(TEACHER));
		// Advances the main looper by 60 seconds of fake time, so the countdown runs out without a
		// real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("点击此处重新获取验证码", countdown.getText().toString());
		countdown.performClick();
		// Once the countdown has ended, a tap requests a new code and restarts the countdown.
		assertTrue(phone.waitFor(() -> countdown.getText().toString().endsWith("秒后重新获取验证码"), 10000));
		assertEquals(2, (int) server.codeRequests.get(TEACHER));
		// Types the code the stub server generated for this number.
		type(sms, R.id.verificatione2dit, server.codes.get(TEACHER), R.id.getverification2);
		assertNotNull(phone.waitForScreen(MainActivity.class, 15000));
		assertEquals(10001, DSAplication.getUserInfo().getUserId());
		assertEquals(TEACHER, DSAplication.getUserInfo().getUserTel());
		// Both connections log in with the id followed by the name, and a 1008 line with the id is
		// also sent.
		assertTrue(phone.waitFor(() -> tcpLine("1001 10001王老师") && tcpLine("1008 10001") && tcpLine("1101 10001王老师"), 10000));
		// A successful login destroys both login screens.
		assertTrue(numbers.isDestroyed() && sms.isDestroyed());
	}

	@Test
	public void smsCodeRefusesWrongCodeUnknownNumberAndSixthRequest() throws Exception {
		Activity numbers = phoneNumberScreen();
		// no code came (the request failed): no code is right
		server.stop();
		Verification2Activity failed = smsScreen(numbers, TEACHER);
		// A fresh server on the same ports. Assigning the field lets the after-test stop close
		// this server instead of the stopped one.
		server = SchoolServer.start(Paths.get("stubs/school-data.txt"), 80, 5060, 5051);
		type(failed, R.id.verificatione2dit, "1234", R.id.getverification2);
		assertEquals(failed, phone.top());
		assertTrue(phone.texts().contains("请输入正确的验证码"));
		phone.back();
		Verification2Activity sms = smsScreen(numbers, TEACHER);
		// A code that is not numeric is refused, and the SMS screen stays on top.
		type(sms, R.id.verificatione2dit, "abcd", R.id.getverification2);
		assertTrue(phone.texts().contains("请输入正确的验证码"));
		assertEquals(sms, phone.top());
		phone.back();
		// This number is not in the stub data, so the server refuses it and the number screen
		// stays.
		type(numbers, R.id.verificationedit, "18900000000", R.id.getverification);
		assertTrue(phone.waitFor(() -> phone.texts().contains("您的手机号码不存在"), 10000));
		assertEquals(numbers, phone.top());
		// Presetting the count to five makes the next request the sixth, which the server refuses.
		server.codeRequests.put(TEACHER, 5);
		type(numbers, R.id.verificationedit, TEACHER, R.id.getverification);
		assertTrue(phone.waitFor(() -> phone.texts().contains("您的手机号码获取验证码已超过五次"), 10000));
		assertEquals(numbers, phone.top());
	}

	@Test
	public void savedUserLogsInAgainAtStart() {
		MainActivity main = login(TEACHER);
		assertNotNull(main);
		assertEquals(10001, DSAplication.getUserInfo().getUserId());
		assertTrue(tcpLine("1001 10001") && tcpLine("1008 10001") && tcpLine("1101 10001"));
	}

	@Test
	public void savedUserOnAnotherDeviceIsRefusedAndUnregisteredNumberGoesToPhoneNumberScreen() {
		// A device id that the stub data does not pair with the saved number below.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("860000000000002");
		DSAplication.shareUsersp.edit().putString(DSAplication.TELPHONE, "18000000003")
				.putString(DSAplication.USERNAME, "张家长").commit();
		Activity enter = phone.launch();
		TextView notice = (TextView) enter.findViewById(R.id.tv_notice);
		// Auto-login is refused on the start screen, which shows the number-and-device mismatch
		// notice.
		assertTrue(phone.waitFor(() -> notice.getText().toString().equals("您的手机号和设备号不相符"), 10000));
		assertEquals(enter, phone.top());
		// The start screen offers its register button after the refusal.
		assertEquals(View.VISIBLE, enter.findViewById(R.id.bt_regist).getVisibility());
		// A saved number missing from the stub data sends the next start to the number screen.
		DSAplication.shareUsersp.edit().putString(DSAplication.TELPHONE, "18900000000").commit();
		phone.launch();
		assertNotNull(phone.waitForScreen(VerificationActivity.class, 10000));
	}

	@Test
	public void startWithoutMobileRadioOrWifiOffersTheNetworkSettings() {
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		// No mobile network info and a disconnected Wi-Fi, so the start finds no network.
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		phone.launch();
		// The start screen offers to open the network settings instead of logging in.
		assertTrue(phone.texts().contains("网络异常，是否设置网络？"));
	}
}
