/*
 * Drives HomeActivity through Robolectric against a local FleetServer, with a signed-in driver, a
 * GPS position and a different stored network position, so each assertion shows which source a map
 * used. Each case opens Home through Phone.home and acts on views or the popup menu. It then
 * checks the Google or OSM map, started activities and services, toasts, dialogs, or the status
 * rows left in the VehicleStatus queue table. Several cases advance the main looper by a set time
 * so that Home's repeating poll runs; announcementText is static and is reset before each case,
 * since a poll that finds it shows a dialog.
 */
package com.braravel.ambameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braravel.ambameter.dialog.TripHistoryActivity;
import com.braravel.ambameter.support.DatabaseHelper;
import com.braravel.selfbooking.ManualBooking;
import com.braravel.selfbooking.SelfBooking;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import fleetserver.FleetServer;

/** The home screen (issue 9): the driver ravi signed in, GPS at Chennai Central, network position at Anna Nagar. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * The two positions differ in both coordinates, e.g. longitude 80.2707 for GPS against 80.2101
	 * for the network, so a marker or camera at one cannot be mistaken for the other.
	 */
	private static final double GPS_LAT = 13.0827, GPS_LNG = 80.2707, NET_LAT = 13.0850, NET_LNG = 80.2101;

	private FleetServer server;
	private Application app;

	@Before
	public void signIn() throws Exception {
		server = Phone.serve();
		app = Phone.setUp(GPS_LAT, GPS_LNG);
		Phone.signedIn(server, "ravi");
		// The network position stored here is the one that the Google map and the panic packet
		// use.
		Phone.netPosition(NET_LAT, NET_LNG);
		HomeActivity.announcementText = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void googleMapShowsTheDriverAtTheStoredPositionAndTheRadioGroupSwitchesMaps() {
		HomeActivity home = Phone.home().get();
		GoogleMap map = Phone.googleMap(home);
		assertEquals(1, map.getMarkers().size());
		// The Google map's marker and camera use the network position, not the GPS one, at zoom
		// 16.
		assertTrue(at(map.getMarkers().get(0).getPosition(), NET_LAT, NET_LNG));
		assertTrue(at(map.getCameraPosition().target, NET_LAT, NET_LNG));
		assertEquals(16f, map.getCameraPosition().zoom, 0f);
		assertEquals(View.GONE, home.findViewById(R.id.osm_map).getVisibility());

		// radioButton1 switches to OSM by showing its view and hiding the Google fragment's view;
		// radioButton2 reverses both.
		home.findViewById(R.id.radioButton1).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.osm_map).getVisibility());
		assertEquals(View.GONE, mapFragment(home).getView().getVisibility());
		home.findViewById(R.id.radioButton2).performClick();
		assertEquals(View.GONE, home.findViewById(R.id.osm_map).getVisibility());
		assertEquals(View.VISIBLE, mapFragment(home).getView().getVisibility());
	}

	@Test
	public void withoutANetworkPositionTheGoogleMapSendsNoLocation() {
		// With NetLat and NetLng gone from GPSPref, twenty seconds of polling must queue no "02"
		// location packet.
		app.getSharedPreferences("GPSPref", 0).edit().remove("NetLat").remove("NetLng").commit();
		Phone.home();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(List.of(), queued("02"));
	}

	@Test
	public void osmMapCentresOnTheGpsFixWithTheDriverMarker() throws Exception {
		// Map type "O" in LoginPref makes Home start on the OSM map.
		app.getSharedPreferences("LoginPref", 0).edit().putString("Maptype", "O").commit();
		HomeActivity home = Phone.home().get();
		org.osmdroid.views.MapView osm = home.findViewById(R.id.osm_map);
		assertEquals(View.VISIBLE, osm.getVisibility());
		assertEquals(View.GONE, mapFragment(home).getView().getVisibility());
		// Unlike the Google map, OSM centres on the GPS position, at zoom 17, with its driver
		// marker as the first overlay.
		assertTrue(Phone.runUntil(() -> Math.abs(osm.getMapCenter().getLatitude() - GPS_LAT) < 1e-4, 5000));
		assertEquals(GPS_LNG, osm.getMapCenter().getLongitude(), 1e-4);
		assertEquals(17, osm.getZoomLevelDouble(), 0);
		org.osmdroid.views.overlay.Marker marker = (org.osmdroid.views.overlay.Marker) osm.getOverlays().get(0);
		assertEquals(GPS_LAT, marker.getPosition().getLatitude(), 1e-4);
		assertEquals(GPS_LNG, marker.getPosition().getLongitude(), 1e-4);
	}

	@Test
	public void pollMovesTheMarkerSendsLocationRefreshesTheListAndStopsWhenHomeIsLeft() throws Exception {
		ActivityController<HomeActivity> controller = Phone.home();
		HomeActivity home = controller.get();
		ListView list = home.findViewById(R.id.lv_customer_list);
		// The booking list first fills with the server's five bookings.
		assertTrue(Phone.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5, 10000));
		// Cancelling 1001 on the server and moving the network position lets one ten-second idle
		// show three poll effects: the marker moves, one more "02" row is queued, and the list
		// holds one booking fewer.
		server.cancelBooking("1001");
		Phone.netPosition(13.0067, 80.2206);
		// Rows already queued are counted first, so exactly one new location row is expected; e.g.
		// with 3 queued, the fourth packet at the server carries latitude 13.0067 in field 3.
		int locations = queued("02").size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Marker marker = Phone.googleMap(home).getMarkers().get(0);
		assertTrue(at(marker.getPosition(), 13.0067, 80.2206));
		assertEquals(locations + 1, queued("02").size());
		List<FleetServer.Packet> sent = Phone.uplink(server, "02", locations + 1);
		assertEquals("13.0067", sent.get(locations).field(3));
		assertTrue(Phone.runUntil(() -> list.getAdapter().getCount() == 4, 10000));

		// After pause and stop, a new network position and twenty seconds must leave the marker
		// where it was, so the poll ends once Home is left.
		controller.pause().stop();
		Phone.netPosition(13.0, 80.25);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertTrue(at(marker.getPosition(), 13.0067, 80.2206));
	}

	@Test
	public void pollShowsTheAnnouncementThatArrived() throws Exception {
		Phone.home();
		// Set directly, as an "ann" push would leave it; the next poll within five seconds shows
		// it in a dialog, which closeButton dismisses.
		HomeActivity.announcementText = "road closed near guindy"; // as DataSendService stores an "ann" push
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		assertEquals("road closed near guindy", ((TextView) sheet.findViewById(R.id.announcement)).getText().toString());
		sheet.findViewById(R.id.closeButton).performClick();
		assertFalse(sheet.isShowing());
	}

	@Test
	public void startTripOpensManualBookingAndBookOpensSelfBooking() {
		HomeActivity home = Phone.home().get();
		// Start trip opens ManualBooking and finishes Home, so a second Home is opened for the
		// Book button, which is tapped after the right-hand menu button.
		home.findViewById(R.id.Driver_Start).performClick();
		assertEquals(ManualBooking.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());

		home = Phone.home().get();
		home.findViewById(R.id.ib_menu_rght).performClick();
		home.findViewById(R.id.ib_book).performClick();
		assertEquals(SelfBooking.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void startTripNeedsNetworkAndGpsAndOpensSelfBookingWhenAssigned() {
		HomeActivity home = Phone.home().get();
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo wifi = network.getActiveNetworkInfo();
		// With no active network, Start shows the "No Internet Connection" toast; the earlier
		// network info is kept so it can be restored afterwards.
		shadowOf(network).setActiveNetworkInfo(null);
		home.findViewById(R.id.Driver_Start).performClick();
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());

		shadowOf(network).setActiveNetworkInfo(wifi);
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off and no last GPS location, Start opens the location settings and Home stays
		// open.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		home.findViewById(R.id.Driver_Start).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextActivity().getAction());
		assertFalse(home.isFinishing());

		// The same phone set-up as the @Before step runs again; then, with assignBooking "1",
		// Start opens SelfBooking instead of ManualBooking.
		Phone.setUp(GPS_LAT, GPS_LNG);
		app.getSharedPreferences("LoginPref", 0).edit().putString("assignBooking", "1").commit();
		home = Phone.home().get();
		home.findViewById(R.id.Driver_Start).performClick();
		assertEquals(SelfBooking.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void dutyButtonsSwapAndTheStatusReachesTheServer() throws Exception {
		HomeActivity home = Phone.home().get();
		View offDuty = home.findViewById(R.id.ib_off_duty), onDuty = home.findViewById(R.id.ib_on_duty);
		// Each duty button hides itself and shows the other; the server must get OFFDUTY then
		// ONDUTY, in the order of the taps.
		offDuty.performClick();
		assertEquals(View.GONE, offDuty.getVisibility());
		assertEquals(View.VISIBLE, onDuty.getVisibility());
		onDuty.performClick();
		assertEquals(View.VISIBLE, offDuty.getVisibility());
		assertEquals(View.GONE, onDuty.getVisibility());
		assertEquals(List.of("OFFDUTY", "ONDUTY"), words(Phone.uplink(server, "01", 2)));
	}

	@Test
	public void breakAndContinueFromThePopupMenu() throws Exception {
		HomeActivity home = Phone.home().get();
		PopupMenu.OnMenuItemClickListener menu = popupMenu(home);
		Marker marker = Phone.googleMap(home).getMarkers().get(0);
		// Break shows Continue in place of breaks, disables Start, shows the break view and swaps
		// the driver marker's icon to marker_break.
		menu.onMenuItemClick(home.optionsMenu.findItem(R.id.breaks));
		assertTrue(home.optionsMenu.findItem(R.id.Continue).isVisible());
		assertFalse(home.optionsMenu.findItem(R.id.breaks).isVisible());
		assertFalse(home.findViewById(R.id.Driver_Start).isEnabled());
		assertEquals(View.VISIBLE, home.findViewById(R.id.breakShop).getVisibility());
		assertEquals(R.drawable.marker_break, marker.getIcon().getResourceId());

		// Continue undoes this but leaves breakShop INVISIBLE rather than GONE; the server gets
		// BREAK then CONTINUE.
		menu.onMenuItemClick(home.optionsMenu.findItem(R.id.Continue));
		assertTrue(home.optionsMenu.findItem(R.id.breaks).isVisible());
		assertTrue(home.findViewById(R.id.Driver_Start).isEnabled());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.breakShop).getVisibility());
		assertEquals(R.drawable.driver_marker, marker.getIcon().getResourceId());
		assertEquals(List.of("BREAK", "CONTINUE"), words(Phone.uplink(server, "01", 2)));
	}

	@Test
	public void popupMenuOpensTripHistoryAndLogsOut() {
		HomeActivity home = Phone.home().get();
		PopupMenu.OnMenuItemClickListener menu = popupMenu(home);
		// Trip history opens over Home, which keeps running.
		menu.onMenuItemClick(home.optionsMenu.findItem(R.id.menu_history));
		assertEquals(TripHistoryActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertFalse(home.isFinishing());

		// Logout queues LOGOUT, empties LoginPref, opens LoginActivity and finishes Home.
		menu.onMenuItemClick(home.optionsMenu.findItem(R.id.Logout));
		assertTrue(queued("01").contains("LOGOUT"));
		assertTrue(app.getSharedPreferences("LoginPref", 0).getAll().isEmpty());
		assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void logoutOfflineOrWithoutAFixStopsTheLocationService() {
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo wifi = network.getActiveNetworkInfo();
		// Logout with no network must still stop LocSaveService.
		shadowOf(network).setActiveNetworkInfo(null);
		assertTrue(stoppedAtLogout().contains(LocSaveService.class.getName()));

		shadowOf(network).setActiveNetworkInfo(wifi);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		// The first logout emptied LoginPref, so the driver signs in again before the case without
		// a last GPS location.
		Phone.signedIn(server, "ravi");
		assertTrue(stoppedAtLogout().contains(LocSaveService.class.getName()));
	}

	/** Opens Home, logs out from the popup menu and gives the services stopped by the logout. */
	private List<String> stoppedAtLogout() {
		HomeActivity home = Phone.home().get();
		while (shadowOf(app).getNextStoppedService() != null);
		popupMenu(home).onMenuItemClick(home.optionsMenu.findItem(R.id.Logout));
		assertTrue(home.isFinishing());
		List<String> stopped = new ArrayList<>();
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) stopped.add(i.getComponent().getClassName());
		return stopped;
	}

	@Test
	public void exitWithoutServicesAndBackSendExitAndLeave() {
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		HomeActivity home = Phone.home().get();
		// Disabling GPS only brings up a toast; Home still opens.
		assertEquals("GPS is not enabled", ShadowToast.getTextOfLatestToast());
		home.findViewById(R.id.ib_exit).performClick();
		// Exit leaves EXIT as the only status row, empties LoginPref and opens LoginActivity.
		assertEquals(List.of("EXIT"), queued("01"));
		assertTrue(app.getSharedPreferences("LoginPref", 0).getAll().isEmpty());
		assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());

		Phone.signedIn(server, "ravi");
		home = Phone.home().get();
		// Back also queues EXIT, so the queue holds two, and leaves to the launcher's home screen.
		home.onBackPressed();
		assertEquals(List.of("EXIT", "EXIT"), queued("01"));
		assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(home.isFinishing());
	}

	@Test
	public void panicLongPressSendsTheAlertToTheServer() throws Exception {
		HomeActivity home = Phone.home().get();
		FleetServer.Packet panic = Phone.panic(home, server);
		assertEquals(Phone.IMEI, panic.field(2));
		// The panic packet carries the IMEI in field 2 and the network latitude, not the GPS one,
		// in field 5.
		assertEquals(String.valueOf(NET_LAT), panic.field(5));
	}

	@Test
	public void sidePanelsSlideInAndOut() {
		HomeActivity home = Phone.home().get();
		View left = home.findViewById(R.id.ib_menu_lft), right = home.findViewById(R.id.ib_menu_rght);
		View status = home.findViewById(R.id.sv_driver_status_menu), bookings = home.findViewById(R.id.sv_driver_Bookings_menu);
		// Opening both panels shows them with an animation and re-anchors each menu button beside
		// its panel; a second tap on each button hides them again.
		left.performClick();
		right.performClick();
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(View.VISIBLE, bookings.getVisibility());
		assertNotNull(status.getAnimation());
		assertEquals(R.id.sv_driver_status_menu, ((RelativeLayout.LayoutParams) left.getLayoutParams()).getRule(RelativeLayout.RIGHT_OF));
		assertEquals(R.id.sv_driver_Bookings_menu, ((RelativeLayout.LayoutParams) right.getLayoutParams()).getRule(RelativeLayout.LEFT_OF));
		left.performClick();
		right.performClick();
		assertEquals(View.GONE, status.getVisibility());
		assertEquals(View.GONE, bookings.getVisibility());
	}

	/** The position LocSaveService stores for Home, as double bits. */
	private static SupportMapFragment mapFragment(HomeActivity home) {
		// Looks up the Google map fragment by R.id.google_map so that the visibility of its view
		// can be checked.
		return (SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.google_map);
	}

	private static boolean at(LatLng point, double lat, double lng) {
		// The comparison is exact, so stored coordinates must come back unrounded, e.g. 13.0067
		// must read back as 13.0067.
		return point.latitude == lat && point.longitude == lng;
	}

	private Intent nextActivity() {
		// Each call consumes one recorded start, so the calls must follow the order in which the
		// activities were started.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Taps the action-bar home icon and returns the popup menu's item listener. */
	private static PopupMenu.OnMenuItemClickListener popupMenu(HomeActivity home) {
		// The popup menu opens from the action-bar home item; the cases then call its listener
		// directly with items from home.optionsMenu.
		shadowOf(home).clickMenuItem(android.R.id.home);
		return shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener();
	}

	private static List<String> words(List<FleetServer.Packet> status) {
		List<String> words = new ArrayList<>();
		// Keeps the packets in arrival order, so the list also checks the order of the taps.
		for (FleetServer.Packet packet : status) words.add(packet.field(1));
		return words;
	}

	/** Field 1 of each packet of that code waiting in the VehicleStatus queue (the status word for 01). */
	private List<String> queued(String code) {
		List<String> fields = new ArrayList<>();
		DatabaseHelper queue = new DatabaseHelper(app);
		Cursor rows = queue.getReadableDatabase().rawQuery("SELECT VehicleStatusValues FROM VehicleStatus", null);
		while (rows.moveToNext()) {
			// A row such as "##01,LOGOUT,..." matches code 01 and yields LOGOUT, the part after
			// the first comma.
			if (rows.getString(0).startsWith("##" + code + ",")) fields.add(rows.getString(0).split(",")[1]);
		}
		rows.close();
		// The helper is opened and closed on each call, so every call reads the rows as they stand
		// at that moment.
		queue.close();
		return fields;
	}
}
