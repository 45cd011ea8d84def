/*
 * Exercises LoginActivity against a FleetServer that Phone.serve starts on loopback, with the app
 * pointed at it through a system property. open and signIn are static so that RegisterActivityTest
 * can reuse them. The tests check what a good sign-in stores in LoginPref, GPSPref and GPSAlert,
 * the send service it starts and the status packet that service delivers. They also check the
 * refusals for empty fields, a wrong password and an unregistered device, and the Back path.
 * Replies are awaited with Phone.runUntil, which steps the main looper in real time.
 */
package com.braravel.ambameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fleetserver.FleetServer;

/** Sign-in: LoginActivity as the splash opens it, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Each test has its own server; tearDown stops whichever one is current, including the one a
	 * test swaps in.
	 */
	private FleetServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The server starts first so that its address is set before any activity is built.
		server = Phone.serve();
		app = Phone.setUp(13.0827, 80.2707);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static LoginActivity open(Application app) {
		// FLAG_ACTIVITY_NEW_TASK matches how the splash starts sign-in; setup() takes the activity
		// through create, start and resume.
		return Robolectric.buildActivity(LoginActivity.class,
				new Intent(app, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
	}

	/** Types the user name and password and taps sign in. */
	static void signIn(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.etusername)).setText(user);
		((EditText) login.findViewById(R.id.etpassword)).setText(password);
		login.findViewById(R.id.signbtn).performClick();
	}

	/** Waits for the reply to dismiss the loading dialog, then gives the latest toast. */
	private String toastAfterReply() throws InterruptedException {
		// The toast marks a handled reply; by then the loading dialog must already be dismissed.
		assertTrue(Phone.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		String text = ShadowToast.getTextOfLatestToast();
		// Clearing the toast log makes the next call wait for a fresh toast instead of returning
		// this text at once.
		ShadowToast.reset();
		return text;
	}

	@Test
	public void goodCredentialsStoreTheDriverStartTheSendServiceAndOpenHome() throws Exception {
		LoginActivity login = open(app);
		// "ravi"/"ravi123" is a driver in the server's data; 101, tok101, G and 100 below are that
		// driver's values.
		signIn(login, "ravi", "ravi123");
		Intent home = Phone.nextActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// The default -1 tells a missing extra apart from the expected 0.0.
		assertEquals(0.0, home.getDoubleExtra("avilEmptyKm", -1), 0);
		assertTrue(login.isFinishing());
		SharedPreferences prefs = app.getSharedPreferences("LoginPref", 0);
		assertTrue(prefs.getBoolean("isLoggedIn", false));
		assertEquals("101", prefs.getString("DriverOID", ""));
		assertEquals("tok101", prefs.getString("TokenID", ""));
		assertEquals("G", prefs.getString("Maptype", ""));
		// button2 is the second entry of the driver's comma-separated Buttons value, split as
		// Phone.signedIn does.
		assertEquals("100", prefs.getString("button2", ""));
		// The stored IMEI is the device id Phone.setUp gave the phone.
		assertEquals(Phone.IMEI, app.getSharedPreferences("GPSPref", 0).getString("DeviceImeiNo", ""));
		assertFalse(app.getSharedPreferences("GPSAlert", 0).getBoolean("LocDialogStatus", true));

		// The send service, started as the host would, brings the sign-in's status packet to the server.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DataSendService.class.getName(), service.getComponent().getClassName());
		// Robolectric does not run started services by itself, so the test builds one from the
		// recorded intent.
		Robolectric.buildService(DataSendService.class, service).create().startCommand(0, 1);
		// fastUntil steps 500 ms of looper time per 20 ms sleep, so 30 s of real time covers about
		// 750 s on the looper clock.
		assertTrue(Phone.fastUntil(() -> !server.packets("01").isEmpty(), 30000));
		// The sign-in status packet has code 01 and the word LOGIN as its field at index 1.
		assertEquals("LOGIN", server.packets("01").get(0).field(1));
	}

	@Test
	public void aReplyWhoseLastFieldIsEmptySignsIn() throws Exception {
		server.stop();
		// Restarts the server on data whose assignBooking value is blank, so the reply's last
		// field is empty.
		server = Phone.serve(data -> data.replace("|assignBooking=0\n", "|assignBooking=\n"));
		signIn(open(app), "ravi", "ravi123");
		assertEquals(HomeActivity.class.getName(), Phone.nextActivity().getComponent().getClassName());
		// Read with default null, so an empty string proves the field was stored rather than
		// skipped.
		assertEquals("", app.getSharedPreferences("LoginPref", 0).getString("assignBooking", null));
	}

	@Test
	public void emptyFieldsWrongPasswordAndAnUnregisteredDeviceAreRefused() throws Exception {
		// This device id belongs to no driver in the server data.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("111111111111111");
		LoginActivity login = open(app);
		signIn(login, "", "");
		assertEquals("Username required!", login.usernameField.getError().toString());
		assertEquals("Password required!", login.passwordField.getError().toString());
		signIn(login, "ravi", "");
		assertEquals("Password required!", login.passwordField.getError().toString());
		// One second of looper time with no dialog shown proves that the empty-field checks sent
		// no request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(ShadowDialog.getLatestDialog());

		signIn(login, "ravi", "wrong");
		assertEquals("Invalid Username or Password!", toastAfterReply());
		// Right credentials from the unregistered device are refused with their own message.
		signIn(login, "ravi", "ravi123");
		assertEquals("Your Device is not Registered with Us.Please Contact Admin!", toastAfterReply());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(app.getSharedPreferences("LoginPref", 0).getBoolean("isLoggedIn", false));
	}

	@Test
	public void backLeavesTheAppSignedOut() {
		// Starts signed in so the test can see Back clear the flag.
		app.getSharedPreferences("LoginPref", 0).edit().putBoolean("isLoggedIn", true).commit();
		LoginActivity login = open(app);
		login.onBackPressed();
		assertTrue(login.isFinishing());
		// Back sends the user to the launcher, as a home-category intent.
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(app.getSharedPreferences("LoginPref", 0).getBoolean("isLoggedIn", true));
		assertTrue(app.getSharedPreferences("GPSAlert", 0).getBoolean("LocDialogStatus", false));
	}
}
