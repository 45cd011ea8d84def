/*
 * Runs LocSaveService under Robolectric on a phone prepared by Phone.setUp, then reads back what
 * it wrote to the GPSPref preferences. Coordinates are read as longs and turned back into doubles,
 * because they are stored as raw double bits. One test feeds a newer network location and then a
 * newer GPS location, and waits on the real-time looper loop for each write. The other test turns
 * both providers off and checks the two location-settings dialogs. Both tests treat the appearance
 * of BatteryStatus as the mark of a finished write.
 */
package com.braravel.ambameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** LocSaveService: every 5 s the positions and the battery level go to GPSPref for the screens. */
@RunWith(RobolectricTestRunner.class)
public class LocSaveServiceTest {

	private Application app;
	private LocationManager locationManager;

	@Before
	public void setUp() {
		// Both providers start with a last known location at 13.0827, 80.2707, stamped with the
		// current time, so the GPS values first asserted below come from here.
		app = Phone.setUp(13.0827, 80.2707);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Starts from LocDialogStatus false in GPSAlert, the value a good sign-in leaves, as
		// LoginActivityTest checks.
		app.getSharedPreferences("GPSAlert", 0).edit().putBoolean("LocDialogStatus", false).commit();
	}

	/** Starts the service as Home does. */
	private ServiceController<LocSaveService> startService() {
		// Flags 0 and start id 1 make this a single start, as from one startService call.
		return Robolectric.buildService(LocSaveService.class, new Intent(app, LocSaveService.class)).create()
				.startCommand(0, 1);
	}

	private static double stored(SharedPreferences prefs, String key) {
		// A missing key gives 0L, whose bits decode to 0.0.
		return Double.longBitsToDouble(prefs.getLong(key, 0));
	}

	@Test
	public void everyFiveSecondsStoresTheGpsAndNetworkPositionsAndTheBatteryLevel() throws Exception {
		Location network = new Location(LocationManager.NETWORK_PROVIDER);
		network.setLatitude(13.0604);
		network.setLongitude(80.2496);
		// Dated one second after the setUp locations, so the NetLat and NetLng expected below are
		// this location's, not the setUp values.
		network.setTime(System.currentTimeMillis() + 1000);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
		ServiceController<LocSaveService> service = startService();
		SharedPreferences prefs = app.getSharedPreferences("GPSPref", 0);
		// runUntil steps the looper by 20 ms per 20 ms sleep, so the 5-second period takes about 5
		// s of real time within the 20 s allowed.
		assertTrue(Phone.runUntil(() -> prefs.contains("BatteryStatus"), 20000));
		assertEquals(57, prefs.getInt("BatteryStatus", 0));
		// A delta of 0 demands an exact match; stored bits round-trip the double unchanged.
		assertEquals(13.0827, stored(prefs, "GPSLat"), 0);
		assertEquals(80.2707, stored(prefs, "GPSLng"), 0);
		assertEquals(13.0604, stored(prefs, "NetLat"), 0);
		assertEquals(80.2496, stored(prefs, "NetLng"), 0);

		// The next run stores the newer fix.
		Location moved = new Location(LocationManager.GPS_PROVIDER);
		moved.setLatitude(13.0067);
		moved.setLongitude(80.2206);
		// Stamped two seconds ahead, newer than the network location at one second ahead.
		moved.setTime(System.currentTimeMillis() + 2000);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, moved);
		assertTrue(Phone.runUntil(() -> stored(prefs, "GPSLat") == 13.0067, 20000));
		// The network slot also takes the newer GPS location: NetLat moves from 13.0604 to
		// 13.0067.
		assertEquals(13.0067, stored(prefs, "NetLat"), 0);

		// Stopping it (Exit, Back, Logout) removes the location updates.
		service.destroy();
		// destroy must leave no location listener registered.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void withLocationOffBothSettingsDialogsShowOnceAndOpenTheLocationSettings() throws Exception {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		startService();
		SharedPreferences prefs = app.getSharedPreferences("GPSPref", 0);
		// The first BatteryStatus marks one run; removing it and waiting again makes sure a second
		// run has also happened.
		assertTrue(Phone.runUntil(() -> prefs.contains("BatteryStatus"), 20000));
		prefs.edit().remove("BatteryStatus").commit();
		assertTrue(Phone.runUntil(() -> prefs.contains("BatteryStatus"), 20000));
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Two runs still give only two dialogs, one per disabled setting, so the second run shows
		// none again.
		assertEquals(2, shown.size());
		// With both providers off, no GPS latitude is ever stored.
		assertEquals(0L, prefs.getLong("GPSLat", 0));
		for (Dialog dialog : shown) {
			assertEquals("Location settings", shadowOf((AlertDialog) dialog).getTitle().toString());
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling the main looper lets the click's handler run before the started activity is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		}
	}
}
