/*
 * Robolectric tests for the outstation up/down trip screen, run against a local FleetServer that
 * each test starts and stops. setUp signs a driver in, places the phone at LAT/LNG and stores the
 * running tariff and trip id; start() then opens the screen with booking extras. The tests feed
 * positions and clicks, then read the screen, the trip-end dialog and the packets sent to the
 * server. Some open the screen through the pickup screen's start button, and some change the
 * LoginPref map or meter type before opening it.
 */
package com.braravel.ambameter.osupdown;

import static com.braravel.ambameter.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.Phone;
import com.braravel.ambameter.R;
import com.braravel.ambameter.UserLocationActivity;
import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class OSUpDownActivityTest {

	/**
	 * LAT/LNG serve as both the phone's position and the trip's start, so latitude assertions on
	 * markers and packets compare against LAT.
	 */
	private static final double LAT = 13.0012, LNG = 80.2565;
	private FleetServer server;
	private Application app;
	private ActivityController<OSUpDownActivity> screen;

	@Before
	public void setUp() throws Exception {
		server = Phone.serve();
		app = Phone.setUp(LAT, LNG);
		Phone.signedIn(server, "ravi");
		Phone.at(LAT, LNG);
		// The trip id stored here, 5001, is the value the tests expect in field 1 of position and
		// panic packets.
		app.getSharedPreferences("tripInfo", 0).edit().putInt("tariff", 4).putLong("TripId", 5001).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Booking 1004's extras (up/down) as UserLocationActivity hands them on, with Chennai Central as destination. */
	private OSUpDownActivity start() {
		// The tariff goes in twice, as the String "4" and the int 4; the trip-end packet is later
		// expected to carry "4" in field 5, and DriverBatta 300.0 is expected in field 21.
		Intent trip = new Intent(app, OSUpDownActivity.class).putExtra("FromLat", LAT).putExtra("FromLng", LNG)
				.putExtra("toLat", 13.0827).putExtra("toLng", 80.2757).putExtra("Username", "Lakshmi Devi")
				.putExtra("Tariff", "4").putExtra("tariffId", 4).putExtra("BookingOID", "1004")
				.putExtra("DriverBatta", 300.0).putExtra("OSUpDownFare", 2500.0).putExtra("OutStationType", 4.0)
				.putExtra("MinKm", 0.0).putExtra("StartFare", 2500.0).putExtra("DayAddtFare", 11.0)
				.putExtra("NightAddtFare", 11.0).putExtra("WaitFare", 0.0).putExtra("RideFare", 0.0)
				.putExtra("CouponFare", 0.0).putExtra("avilEmptyKm", 0.0).putExtra("tripId", 5001L)
				.putExtra("TotalKm", 0.0).putExtra("TotalFare", 0.0);
		// The controller is kept in a field so that a test can later pause, stop and destroy the
		// same screen.
		screen = Robolectric.buildActivity(OSUpDownActivity.class, trip).setup();
		return screen.get();
	}

	/** Starts the outstation meter as the screen does, then one position for each of its 5-second ticks. */
	private static void drive(double... lats) {
		// The meter service is created before any position is fed, so that each position in lats
		// arrives while the meter is running.
		Robolectric.buildService(OSDistanceCalcService.class).create();
		Phone.drive(LNG, lats);
	}

	private View summary(OSUpDownActivity activity) throws InterruptedException {
		// This polls for up to 5000 ms for the dialog tagged TripEndDialog, and every summary read
		// through it must show the up/down header row.
		View summary = Phone.dialog(activity, "TripEndDialog", 5000).getView();
		assertEquals(View.VISIBLE, summary.findViewById(R.id.tr_header_os_up_down).getVisibility());
		return summary;
	}

	@Test
	public void acceptedUpDownBookingShowsItsRateDriverAndPresetKeys() throws Exception {
		// This builds the pickup screen from an accepted booking and presses its start button, so
		// the extras come from the app's own hand-off rather than from start().
		UserLocationActivity pickup = Robolectric.buildActivity(UserLocationActivity.class,
				Phone.acceptBooking(server, "1004")).setup().get();
		OSUpDownActivity activity = Phone.open(pickup.findViewById(R.id.ib_start), OSUpDownActivity.class);
		View screen = activity.getWindow().getDecorView();
		assertEquals("Rs.2500.0/km", text(screen, R.id.tv_fare));
		assertEquals("Ravi Kumar", text(screen, R.id.tv_driver_name));
		assertEquals("TN 09 AB 1234", text(screen, R.id.tv_veh_no));
		// The three preset keys show fixed amounts; pressing fifteen later charges the middle one,
		// 100.
		assertEquals("50 100 200", text(screen, R.id.ten) + " " + text(screen, R.id.fifteen) + " " + text(screen, R.id.twenty));
		// TariffPref keeps doubles as raw long bits, so the value is decoded with longBitsToDouble
		// before it is compared with 11.0.
		assertEquals(11.0, Double.longBitsToDouble(app.getSharedPreferences("TariffPref", 0).getLong("DayAddtFare", 0)), 0);
		GoogleMap map = Phone.googleMap(activity);
		assertEquals(LAT, map.getMarkers().get(0).getPosition().latitude, 1e-9);
	}

	@Test
	public void routeToTheDestinationOnTheGoogleMap() throws Exception {
		OSUpDownActivity activity = start();
		GoogleMap map = Phone.googleMap(activity);
		// The route polyline appears asynchronously, so the test polls for up to 15 s before
		// checking its colour.
		assertTrue(Phone.runUntil(() -> !map.getPolylines().isEmpty(), 15000));
		assertEquals(Color.BLUE, map.getPolylines().get(0).getColor());
		// The three markers are expected in order, with the destination third; its latitude
		// matches the toLat extra, 13.0827.
		assertEquals(3, map.getMarkers().size());
		assertEquals(13.0827, map.getMarkers().get(2).getPosition().latitude, 1e-9);
	}

	@Test
	public void osmMapShowsTheDriverAtTheFix() {
		// Maptype "O" selects the osmdroid map instead of the Google map.
		app.getSharedPreferences("LoginPref", 0).edit().putString("Maptype", "O").commit();
		OSUpDownActivity activity = start();
		MapView osm = activity.findViewById(R.id.osmmap);
		assertEquals(View.VISIBLE, osm.getVisibility());
		assertEquals(LAT, ((Marker) osm.getOverlays().get(0)).getPosition().getLatitude(), 1e-6);
	}

	@Test
	public void refreshShowsTheOutstationMeterAndPositionsReachTheServer() throws Exception {
		OSUpDownActivity activity = start();
		// jitter, two half-km moves, a 1.1 km jump, another half km, then standing for the rest of a minute
		drive(13.0013, 13.0057, 13.0102, 13.0202, 13.0247, 13.0247, 13.0247, 13.0247, 13.0247, 13.0247,
				13.0247, 13.0247, 13.0247);
		// Each 0.0045° step in latitude is about 0.5 km, at roughly 111 km per degree, and the
		// expected 1.5 km matches three such moves. The 13 ticks of 5 s, 65 s in all, read as
		// 00:01 in minutes.
		View screen = activity.getWindow().getDecorView();
		assertEquals("1.5 km", text(screen, R.id.tv_distance));
		assertEquals("1.5 km", text(screen, R.id.tv_distance_meter));
		assertEquals("Rs. 17.0", text(screen, R.id.tv_total_fare));
		assertEquals("00:01", text(screen, R.id.tv_duration));
		assertEquals("00:01", text(screen, R.id.tv_minutes));
		// The first position packet, type "02", is expected to carry the trip id in field 1 and
		// the phone's IMEI in field 2.
		FleetServer.Packet position = Phone.uplink(server, "02", 1).get(0);
		assertEquals("5001", position.field(1));
		assertEquals(Phone.IMEI, position.field(2));
	}

	@Test
	public void stopShowsTheKeypadAndAPresetKeyEndsTheTrip() throws Exception {
		OSUpDownActivity activity = start();
		// With the default meter type, stop opens the amount keypad instead of ending the trip.
		activity.findViewById(R.id.tv_stop).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.AlllinearLayout).getVisibility());
		activity.findViewById(R.id.closeKeypad).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.AlllinearLayout).getVisibility());
		// OK with nothing typed is refused with a toast and leaves the trip running.
		activity.findViewById(R.id.OK_Button).performClick();
		assertEquals("Please Enter Amount", ShadowToast.getTextOfLatestToast());
		// Two dots give "..", which is shown but still produces a second toast on OK, so no
		// trip-end dialog opens yet.
		activity.findViewById(R.id.dot_button).performClick();
		activity.findViewById(R.id.dot_button).performClick();
		activity.findViewById(R.id.OK_Button).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("..", text(activity, R.id.Rupees));
		// The fifteen preset sets the amount to 100, so OK ends the trip with Rs. 100.0.
		activity.findViewById(R.id.fifteen).performClick();
		activity.findViewById(R.id.OK_Button).performClick();
		View summary = summary(activity);
		assertEquals("1004", text(summary, R.id.tv_bookingID));
		assertEquals("Rs. 100.0", text(summary, R.id.tv_manually_fare));
		// In the trip-end packet, type "05", field 8 carries the amount, field 11 the booking id
		// and field 21 the driver batta.
		FleetServer.Packet end = Phone.uplink(server, "05", 1).get(0);
		assertEquals("4", end.field(5));
		assertEquals("100.0", end.field(8));
		assertEquals("1004", end.field(11));
		assertEquals("300.0", end.field(21));
		summary.findViewById(R.id.tv_ok).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Destroying the screen must leave no location listener registered with the
		// LocationManager.
		screen.pause().stop().destroy();
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void automaticMeterEndsAtOnceWithTheBattaAdded() throws Exception {
		// Metertype "A" makes stop end the trip at once with the metered fare, with no keypad.
		app.getSharedPreferences("LoginPref", 0).edit().putString("Metertype", "A").commit();
		OSUpDownActivity activity = start();
		drive(13.0057, 13.0102, 13.0147);
		activity.findViewById(R.id.tv_stop).performClick();
		View summary = summary(activity);
		assertEquals("1.5 Km", text(summary, R.id.tv_distance));
		assertEquals("17.0 Rs.", text(summary, R.id.tv_extra_fare));
		assertEquals("300.0 Rs.", text(summary, R.id.tv_fare3));
		// The final fare is the metered 17.0 plus the DriverBatta extra of 300.0, which gives
		// 317.0; the end packet repeats it in field 8 and the distance 1.5 in field 7.
		assertEquals("Rs. 317.0", text(summary, R.id.tv_final_fare));
		FleetServer.Packet end = Phone.uplink(server, "05", 1).get(0);
		assertEquals("1.5", end.field(7));
		assertEquals("317.0", end.field(8));
	}

	@Test
	public void withoutALastKnownFixTripsEndAtTheStoredPosition() throws Exception {
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With no last known GPS fix, the trip-end position must fall back to LAT, the position
		// set in setUp.
		shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		app.getSharedPreferences("LoginPref", 0).edit().putString("Maptype", "O").putString("Metertype", "A").commit();
		OSUpDownActivity activity = start();
		activity.findViewById(R.id.tv_stop).performClick();
		summary(activity);
		// a map type that is neither Google nor osmdroid, ended with an amount
		app.getSharedPreferences("LoginPref", 0).edit().putString("Maptype", "").putString("Metertype", "M").commit();
		// The second run uses the manual meter, so a preset key and OK end it.
		activity = start();
		activity.findViewById(R.id.fifteen).performClick();
		activity.findViewById(R.id.OK_Button).performClick();
		summary(activity);
		// Both trip-end packets must carry LAT in field 9.
		for (FleetServer.Packet end : Phone.uplink(server, "05", 2)) {
			assertEquals(String.valueOf(LAT), end.field(9));
		}
	}

	@Test
	public void aFirstFixOnTheGoogleMapPlacesTheStartMarker() throws Exception {
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		// The stored position is moved to 0,0, so only the simulated fix can put the start marker
		// at LAT.
		Phone.at(0, 0);
		GoogleMap map = Phone.googleMap(start());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LNG);
		shadowOf(gps).simulateLocation(fix);
		Phone.drive(LNG, LAT);
		assertEquals(LAT, map.getMarkers().get(0).getPosition().latitude, 1e-9);
	}

	@Test
	public void panicAlertReachesTheServer() throws Exception {
		OSUpDownActivity activity = start();
		// The panic packet is expected to carry the trip id in field 1 and the current latitude in
		// field 5.
		FleetServer.Packet panic = Phone.panic(activity, server);
		assertEquals("5001", panic.field(1));
		assertEquals(String.valueOf(LAT), panic.field(5));
	}
}
