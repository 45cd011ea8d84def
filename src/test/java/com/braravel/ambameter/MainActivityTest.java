/*
 * Runs MainActivity, the launcher splash, which waits 5 s on the looper clock, runs a version
 * check against the FleetServer, and then opens sign-in or Home, shows an update dialog, or opens
 * nothing. launch shows that no screen starts before the 5 s are up. It steps 4900 ms, checks,
 * then steps the last 100 ms. Other tests vary the server version, the signed-in state, the
 * network and Play services. The default locale is saved and restored around every test, because
 * one test switches the app to Tamil.
 */
package com.braravel.ambameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.braravel.ambameter.support.DatabaseHelper;

import fleetserver.FleetServer;

/** The splash: the 5-second version check and where it leads. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private FleetServer server;
	private Application app;
	/**
	 * Restored in tearDown so that a language switch made during a test does not carry into the
	 * next.
	 */
	private Locale locale;

	@Before
	public void setUp() throws Exception {
		server = Phone.serve();
		app = Phone.setUp(13.0827, 80.2707);
		locale = Locale.getDefault();
	}

	@After
	public void tearDown() {
		server.stop();
		Locale.setDefault(locale);
	}

	/** Launches the splash as the launcher does and lets its first 5 s pass on the looper clock. */
	private MainActivity launch() {
		MainActivity splash = splash().get();
		// 4900 ms plus 100 ms makes exactly 5 s; nothing may start at 4900 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertNull(shadowOf(app).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return splash;
	}

	private ActivityController<MainActivity> splash() {
		// ACTION_MAIN with the launcher category, as a launcher icon tap sends it.
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity.class.getName())).setup();
	}

	@Test
	public void backOnTheSplashEndsItsCheckAndOpensNoScreen() throws Exception {
		ActivityController<MainActivity> controller = splash();
		MainActivity splash = controller.get();
		// Back before the 5 s are up, then destroy: the posted check must be removed from the
		// handler so it never runs.
		splash.onBackPressed();
		controller.pause().stop().destroy();
		assertFalse(splash.handler.hasCallbacks(splash.checkRunnable));

		// This time Back comes after the 5 s, while the version request is under way.
		launch().onBackPressed(); // while the version check is under way
		// The condition never holds, so the looper simply runs for the full 3 s before the check.
		Phone.runUntil(() -> false, 3000);
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void aDriverNotSignedInGetsTheSignInScreen() throws Exception {
		MainActivity splash = launch();
		assertEquals(LoginActivity.class.getName(), Phone.nextActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aSignedInDriverGetsHisLanguageASessionPacketAndHome() throws Exception {
		// Stores ravi's record from the server data as a good sign-in would.
		Phone.signedIn(server, "ravi");
		// Overrides the language so the splash's language switch can be seen.
		app.getSharedPreferences("LoginPref", 0).edit().putString("languages", "ta").commit();
		launch();
		Intent home = Phone.nextActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(0.0, home.getDoubleExtra("avilEmptyKm", -1), 0);
		assertEquals("ta", app.getResources().getConfiguration().locale.getLanguage());
		Cursor row = new DatabaseHelper(app).getReadableDatabase()
				.rawQuery("SELECT VehicleStatusValues FROM VehicleStatus", null);
		assertTrue(row.moveToFirst());
		// The date and time vary, so they are matched as digits with dashes or colons; the row
		// text is the failure message.
		assertTrue(row.getString(0), row.getString(0).matches("##01,LOGIN," + Phone.IMEI + ",[-0-9]+,[:0-9]+,11,201,tok101,21"));
		row.close();
	}

	@Test
	public void anotherServerVersionShowsTheUpdateDialogWhoseOkClosesTheApp() throws Exception {
		// The server now reports version 2, which does not match the app's, so no screen follows
		// the check.
		server.setAppVersion(2);
		MainActivity splash = launch();
		assertTrue(Phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please Update latest Version from Play Store !",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Not cancelable, so OK is the only way out of the dialog.
		assertFalse(shadowOf(dialog).isCancelable());
		assertFalse(splash.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		// OK only finishes the splash and starts no screen.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutNetworkOrPlayServicesTheSplashTellsSoAndChecksAgainEveryFiveSeconds() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network reads as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		launch();
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Without the com.google.android.gms package, the next check shows the Play services error
		// dialog instead.
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals("Google Play services", shadowOf(error).getTitle().toString());
		assertNull(shadowOf(app).peekNextStartedActivity());

		// setUp reinstalls the Play services package, so the following 5-second check passes and
		// opens sign-in.
		Phone.setUp(13.0827, 80.2707);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(LoginActivity.class.getName(), Phone.nextActivity().getComponent().getClassName());
	}
}
