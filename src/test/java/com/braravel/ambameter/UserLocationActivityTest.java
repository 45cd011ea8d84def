/*
 * Tests the drive-to-pickup screen on Robolectric against a FleetServer that is started before
 * each test and stopped after it. Most tests sign a driver in, place the phone and accept a
 * booking, which gives the intent Home would send, then build UserLocationActivity from that
 * intent. The assertions read the screen's views, its Google or osmdroid map, the packets the
 * server received and the activity or dialog that follows. Helpers pick a marker by title, the
 * first location packet from a moved position, a showing alert by message and the osmdroid
 * polylines.
 */
package com.braravel.ambameter;

import static com.braravel.ambameter.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.braravel.ambameter.meter.MeterTariffActivity;
import com.braravel.ambameter.meter.MeterTariffActivityAutoMatically;
import com.braravel.ambameter.osupdown.OSUpDownActivity;
import com.braravel.ambameter.packages.PackageTariffActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fleetserver.FleetServer;

/** The drive-to-pickup screen, opened by accepting a booking on Home, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class UserLocationActivityTest {

	private FleetServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = Phone.serve();
		app = Phone.setUp(13.0827, 80.2707);
		UserLocationActivity.statusText = null; // a new process: no cancellation received yet
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Signs the driver in, accepts the booking on Home and opens the screen with Home's intent. */
	private UserLocationActivity open(String user, String bookingId) throws Exception {
		Phone.signedIn(server, user);
		Phone.at(13.0827, 80.2707);
		Intent intent = Phone.acceptBooking(server, bookingId);
		assertNotNull(intent);
		return Robolectric.buildActivity(UserLocationActivity.class, intent).setup().get();
	}

	/**
	 * Returns the first marker whose title matches exactly, or null, in which case the caller's
	 * getPosition call fails the test.
	 */
	private static com.google.android.gms.maps.model.Marker marker(GoogleMap map, String title) {
		for (com.google.android.gms.maps.model.Marker m : map.getMarkers()) {
			if (title.equals(m.getTitle())) return m;
		}
		return null;
	}

	@Test
	public void googleMapShowsCustomerDriverAndDirectionsRoute() throws Exception {
		UserLocationActivity screen = open("ravi", "1001");
		assertEquals("accepted", server.booking("1001").get("status"));
		assertEquals("Arun Prakash", text(screen, R.id.tv_user_name));
		assertEquals("9000000001", text(screen, R.id.tv_user_mobile));
		assertEquals("Anna Nagar, Chennai, Tamil Nadu, India", text(screen, R.id.tv_from_loc));
		assertEquals("Chennai Central, Chennai, Tamil Nadu, India", text(screen, R.id.tv_to_loc));

		GoogleMap map = screen.mapFragment.getMap();
		// The route comes from an asynchronous directions reply, so the test waits for the
		// polyline before it checks any marker.
		assertTrue(Phone.runUntil(() -> !map.getPolylines().isEmpty(), 20000));
		assertEquals(80.2707, marker(map, "My Location").getPosition().longitude, 1e-9);
		assertEquals(80.2101, marker(map, "Customer Location").getPosition().longitude, 1e-9);
		// Exactly three markers are expected, two of which are found by title.
		assertEquals(3, map.getMarkers().size());
		List<LatLng> route = map.getPolylines().get(0).getPoints();
		// The route must start at the driver's latitude 13.0827 and end at the customer's
		// longitude 80.2101, within 1e-4.
		assertEquals(13.0827, route.get(0).latitude, 1e-4);
		assertEquals(80.2101, route.get(route.size() - 1).longitude, 1e-4);
		assertEquals("6.6 km", text(screen, R.id.tv_distance));
	}

	@Test
	public void osmMapShowsMarkersAndDrawsOsrmRouteWhenTheMapMoves() throws Exception {
		UserLocationActivity screen = open("priya", "1006");
		MapView map = screen.findViewById(R.id.osmmap);
		List<GeoPoint> markers = new ArrayList<GeoPoint>();
		for (Overlay o : map.getOverlays()) {
			if (o instanceof Marker) markers.add(((Marker) o).getPosition());
		}
		// contains relies on GeoPoint equality, so the driver and customer points must match
		// exactly.
		assertTrue(markers.contains(new GeoPoint(13.0827, 80.2707)));
		assertTrue(markers.contains(new GeoPoint(13.0827, 80.2757)));
		assertTrue(Phone.runUntil(() -> screen.pointList != null, 20000));
		// Copied so that a later fetch which replaces pointList cannot change the points being
		// compared.
		List<GeoPoint> served = new ArrayList<GeoPoint>(screen.pointList);
		assertEquals(80.2757, served.get(served.size() - 1).getLongitude(), 1e-4);

		// Lines are drawn only after the map moves, and every point drawn must come from the route
		// the server returned.
		map.scrollBy(5, 5);
		assertTrue(Phone.runUntil(() -> !lines(map).isEmpty(), 20000));
		Polyline first = lines(map).get(0);
		assertFalse(first.getActualPoints().isEmpty());
		assertTrue(served.containsAll(first.getActualPoints()));
		// A new sampling replaces the line drawn before.
		assertTrue(Phone.runUntil(() -> { map.scrollBy(1, 1); return lines(map).size() > 1 || !lines(map).contains(first); }, 10000));
		assertEquals(1, lines(map).size());
	}

	@Test
	public void withoutAGpsFixEitherMapOpensAndKeepsChecking() throws Exception {
		for (String[] c : new String[][] {{"ravi", "1001"}, {"priya", "1006"}}) {
			Phone.signedIn(server, c[0]);
			Phone.at(13.0827, 80.2707);
			Intent intent = Phone.acceptBooking(server, c[1]);
			// Removes the GPS fix after acceptBooking has placed the phone. With no fix the screen
			// must still wire its start button after 10 s of looper time.
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
					.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
			UserLocationActivity screen = Robolectric.buildActivity(UserLocationActivity.class, intent).setup().get();
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
			assertTrue(screen.findViewById(R.id.ib_start).hasOnClickListeners());
			// Resets the phone so the next driver starts from the same state.
			Phone.setUp(13.0827, 80.2707);
		}
	}

	@Test
	public void periodicCheckSendsTravelAndACancelledBookingReturnsHome() throws Exception {
		UserLocationActivity screen = open("ravi", "1001");
		Phone.at(13.0845, 80.2727); // 0.295 km to the north-east in one 5 s tick
		Phone.uplink(server, "02", 1);
		assertTrue(Phone.fastUntil(() -> moved() != null, 20000));
		FleetServer.Packet location = moved();
		// Field 2 carries the IMEI, and field 4 carries the new longitude, formatted exactly as
		// "80.2727".
		assertEquals(Phone.IMEI, location.field(2));
		assertEquals("80.2727", location.field(4));
		// 0.2952 divided by 10 s expressed in hours gives about 106.27, and field 7 must be within
		// 0.2 of it.
		assertEquals(0.2952 / (10 / 3600.0), Double.parseDouble(location.field(7)), 0.2);
		assertEquals(47.26, Double.parseDouble(location.field(8)), 0.05);

		// The app reads what the server sent once, right after its next send, and loses two replies
		// read as one: the cancellation is waited for in real time, and pushed again while unread.
		Phone.runUntil(() -> false, 3000);
		// Pushes the cancellation at most four times and waits up to 15 s after each push; it
		// stops as soon as the dialog shows.
		for (int push = 0; push < 4 && shown("Booking Canceled") == null; push++) {
			server.cancelBooking("1001");
			Phone.runUntil(() -> shown("Booking Canceled") != null, 15000);
		}
		AlertDialog dialog = shown("Booking Canceled");
		assertNotNull(dialog);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// The default of -1 tells a missing extra apart from the expected 0.0.
		assertEquals(0.0, home.getDoubleExtra("avilEmptyKm", -1), 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void periodicCheckWithoutNetworkShowsToast() throws Exception {
		open("ravi", "1001");
		// A null active network stands for no connection; toasts are reset first so that only a
		// toast from the periodic check counts.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ShadowToast.reset();
		assertTrue(Phone.runUntil(() -> ShadowToast.shownToastCount() > 0, 10000));
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startSendsTripStartAndOpensTheMeterWithTheTripsExtras() throws Exception {
		UserLocationActivity screen = open("ravi", "1001");
		screen.findViewById(R.id.ib_start).performClick();
		Intent meter = shadowOf(app).getNextStartedActivity();
		assertEquals(MeterTariffActivity.class.getName(), meter.getComponent().getClassName());
		String trip = server.booking("1001").get("tripId");
		// The server keeps the trip id as a string while the extra is a long, so the string is
		// parsed before comparing.
		assertEquals(Long.parseLong(trip), meter.getLongExtra("tripId", 0));
		assertEquals("1001", meter.getStringExtra("BookingOID"));
		assertEquals(50.0, meter.getDoubleExtra("StartFare", 0), 0);
		assertTrue(screen.isFinishing());

		// In the trip-start packet, field 1 is the server's trip id, field 2 the IMEI, field 7 "1"
		// and field 11 the booking id.
		FleetServer.Packet start = Phone.uplink(server, "04", 1).get(0);
		assertEquals(trip, start.field(1));
		assertEquals(Phone.IMEI, start.field(2));
		assertEquals("1", start.field(7));
		assertEquals("1001", start.field(11));
	}

	@Test
	public void eachTariffOpensItsScreen() throws Exception {
		// Each case is a booking id, the Metertype value stored before start is tapped, and the
		// class expected to open; the booking id also serves as the assertion message.
		String[][] cases = {{"1002", "M", PackageTariffActivity.class.getName()},
				{"1003", "M", OSUpDownActivity.class.getName()}, {"1004", "M", OSUpDownActivity.class.getName()},
				{"1005", "A", MeterTariffActivityAutoMatically.class.getName()}};
		for (String[] c : cases) {
			UserLocationActivity screen = open("ravi", c[0]);
			app.getSharedPreferences("LoginPref", 0).edit().putString("Metertype", c[1]).commit();
			screen.findViewById(R.id.ib_start).performClick();
			assertEquals(c[0], c[2], shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void startWithGpsOffOffersTheLocationSettings() throws Exception {
		UserLocationActivity screen = open("ravi", "1001");
		// With GPS marked off, start must show the settings dialog and disable its button. The
		// positive button then opens the location source settings while the screen stays open.
		app.getSharedPreferences("GPSPref", 0).edit().putBoolean("IsGPSEnabled", false).commit();
		screen.findViewById(R.id.ib_start).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location settings", shadowOf(dialog).getTitle().toString());
		assertFalse(screen.findViewById(R.id.ib_start).isEnabled());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void panicLongPressSendsTheAlert() throws Exception {
		UserLocationActivity screen = open("ravi", "1001");
		FleetServer.Packet panic = Phone.panic(screen, server);
		// The panic packet carries "0" in field 1 and the phone's position in fields 5 and 6,
		// within 1e-9.
		assertEquals("0", panic.field(1));
		assertEquals(Phone.IMEI, panic.field(2));
		assertEquals(13.0827, Double.parseDouble(panic.field(5)), 1e-9);
		assertEquals(80.2707, Double.parseDouble(panic.field(6)), 1e-9);
	}

	/** The first location packet from the new position. */
	private FleetServer.Packet moved() {
		for (FleetServer.Packet p : server.packets("02")) {
			// Field 3 holds the latitude as text, so an exact match on "13.0845" finds only
			// packets sent after the move; the result is null until one arrives.
			if (p.field(3).equals("13.0845")) return p;
		}
		return null;
	}

	private static AlertDialog shown(String message) {
		// getShownDialogs also lists dismissed dialogs, hence the isShowing check; String.valueOf
		// turns a null message into "null" instead of throwing.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog
					&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
		}
		return null;
	}

	/**
	 * Only the map's direct overlays are searched, and they are returned in overlay order.
	 */
	private static List<Polyline> lines(MapView map) {
		List<Polyline> lines = new ArrayList<>();
		for (Overlay o : map.getOverlays()) {
			if (o instanceof Polyline) lines.add((Polyline) o);
		}
		return lines;
	}
}
