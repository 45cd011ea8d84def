/*
 * Robolectric tests of the meter screen opened directly with the extras its callers hand on. Each
 * test uses a fresh FleetServer, with the driver signed in and fixed at one position. Helpers
 * build the intents for a booked trip and for a self booking, run the meter service the screen
 * started, drive on the main looper's clock and fetch the shown summary. The tests cover the
 * Google and OSM map setups, the tiles after a drive, automatic and keypad trip ends with their
 * summaries, the trip-end packets sent or queued, a missing last GPS fix and the panic alert.
 */
package com.braravel.ambameter.meter;

import static com.braravel.ambameter.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.Phone;
import com.braravel.ambameter.R;
import com.braravel.ambameter.support.DatabaseHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class MeterTariffActivityTest {

	/**
	 * Started in setUp and stopped in tearDown, so packets never leak between tests.
	 */
	private FleetServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = Phone.serve();
		app = Phone.setUp(13.0850, 80.2101);
		Phone.signedIn(server, "ravi");
		Phone.at(13.0850, 80.2101);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The extras UserLocationActivity hands on for booking 1001 (tariff 1), with Chennai Central as destination. */
	private Intent booking() {
		// Carries a destination (toLat, toLng) and tariff figures of start 50, 12 a km by day
		// beyond a 4 km minimum, WaitFare 1 and RideFare 1; the route tests rely on the
		// destination.
		return new Intent(app, MeterTariffActivity.class).putExtra("tripId", 5001L).putExtra("tariffId", 1)
				.putExtra("BookingOID", "1001").putExtra("FromLat", 13.0850).putExtra("FromLng", 80.2101)
				.putExtra("toLat", 13.0827).putExtra("toLng", 80.2757).putExtra("MinKm", 4.0)
				.putExtra("StartFare", 50.0).putExtra("DayAddtFare", 12.0).putExtra("NightAddtFare", 18.0)
				.putExtra("WaitFare", 1.0).putExtra("RideFare", 1.0).putExtra("CouponFare", 0.0)
				.putExtra("TotalKm", 0.0).putExtra("TotalFare", 0.0);
	}

	/** The extras SelfBookingTask hands on for a self booking (no destination). */
	private Intent selfBooking() {
		// Unlike booking(), it has no toLat, toLng, TotalKm or TotalFare extras.
		return new Intent(app, MeterTariffActivity.class).putExtra("tariffId", 1).putExtra("StartFare", 50.0)
				.putExtra("WaitFare", 1.0).putExtra("DayAddtFare", 12.0).putExtra("NightAddtFare", 18.0)
				.putExtra("CouponFare", 0.0).putExtra("RideFare", 1.0).putExtra("MinKm", 4.0)
				.putExtra("BookingOID", "1007").putExtra("FromLat", 13.0850).putExtra("FromLng", 80.2101)
				.putExtra("tripId", 5001L);
	}

	private MeterTariffActivity open(Intent trip) {
		return Robolectric.buildActivity(MeterTariffActivity.class, trip).setup().get();
	}

	/** Runs the meter service the screen started, as the host does. */
	private ServiceController<MeterDistanceCalcService> meter() {
		Intent started = shadowOf(app).getNextStartedService();
		// The screen must have started MeterDistanceCalcService as its first service; the service
		// is then built with that same intent and given one start command.
		assertEquals(MeterDistanceCalcService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(MeterDistanceCalcService.class, started).create().startCommand(0, 1);
	}

	/** Five readings 0.0081 degrees (0.90 km) apart, then standing until the first minute is up. */
	private void drive() {
		// Twelve ticks of 5 s each: ticks 1 to 5 move 0.0081 degrees north each, and ticks 6 to 12
		// stand still.
		for (int tick = 1; tick <= 12; tick++) {
			if (tick <= 5) Phone.at(13.0850 + tick * 0.0081, 80.2101);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
		// One more 5 s idle makes 13 × 5 = 65 s, so the clock passes the first minute and a
		// 5-second refresh runs after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	/** The shown trip summary's window, checked to be at least trip_width wide so its values show. */
	private View summary() {
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Fails when the summary window is narrower than the trip_width dimension.
		assertTrue(dialog.getWidth() >= app.getResources().getDimensionPixelSize(R.dimen.trip_width));
		return dialog;
	}

	@Test
	public void opensWithTheDriverAndDrawsTheRouteOnTheGoogleMap() throws Exception {
		MeterTariffActivity activity = open(booking());
		assertEquals("Ravi Kumar", text(activity.getWindow().getDecorView(), R.id.tv_driver_name));
		assertEquals("TN 09 AB 1234", text(activity.getWindow().getDecorView(), R.id.tv_veh_no));
		GoogleMap map = Phone.googleMap(activity);
		// The route is drawn after opening, so the test polls for up to 20 seconds for the first
		// polyline.
		assertTrue(Phone.runUntil(() -> !map.getPolylines().isEmpty(), 20000));
		List<LatLng> route = map.getPolylines().get(0).getPoints();
		// The route starts at the pickup latitude 13.0850 and ends at the destination longitude
		// 80.2757.
		assertEquals(13.0850, route.get(0).latitude, 1e-4);
		assertEquals(80.2757, route.get(route.size() - 1).longitude, 1e-4);
		List<String> titles = new ArrayList<>();
		for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
		// Exactly two End Location markers are expected, plus a My Location marker.
		assertEquals(2, titles.stream().filter("End Location"::equals).count());
		assertTrue(titles.contains("My Location"));
	}

	@Test
	public void opensTheOfflineMapWithTheDriverMarkerForMapTypeO() {
		// Maptype O in the login preferences selects the osmdroid map and must be set before the
		// screen opens.
		app.getSharedPreferences("LoginPref", 0).edit().putString("Maptype", "O").commit();
		MeterTariffActivity activity = open(booking());
		MapView osm = activity.findViewById(R.id.osmmap);
		assertEquals(View.VISIBLE, osm.getVisibility());
		assertEquals(View.GONE, activity.getSupportFragmentManager().findFragmentById(R.id.google_map).getView().getVisibility());
		// The first OSM overlay is the driver marker, at the fixed latitude 13.0850.
		org.osmdroid.views.overlay.Marker driver = (org.osmdroid.views.overlay.Marker) osm.getOverlays().get(0);
		assertEquals(13.0850, driver.getPosition().getLatitude(), 1e-6);
	}

	@Test
	public void tilesShowTheMetersKmFareAndDuration() {
		MeterTariffActivity activity = open(booking());
		meter();
		// drive takes the trip past the 4 km minimum and past one minute, so the distance tile
		// reads 4.6 km and the duration 00:01.
		drive();
		View screen = activity.getWindow().getDecorView();
		assertEquals("4.6 km", text(screen, R.id.tv_distance));
		assertEquals("Rs. 51.0", text(screen, R.id.tv_fare));
		assertEquals("Rs. 58.3", text(screen, R.id.tv_total_fare));
		assertEquals("00:01", text(screen, R.id.tv_duration));
	}

	@Test
	public void stopEndsAnAutomaticTripWithItsSummaryAndTheServerGetsIt() throws Exception {
		// Metertype A makes stop end the trip at once; with the default type, stop opens the
		// keypad instead, as the keypad test shows.
		app.getSharedPreferences("LoginPref", 0).edit().putString("Metertype", "A").commit();
		MeterTariffActivity activity = open(selfBooking());
		ServiceController<MeterDistanceCalcService> meter = meter();
		drive();
		activity.findViewById(R.id.tv_stop).performClick();
		assertEquals(MeterDistanceCalcService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Stop must stop the meter service; destroying the controller then runs the teardown the
		// host would run before the summary is read.
		meter.destroy();
		shadowOf(Looper.getMainLooper()).idle();

		// The summary's total adds its parts: 50.0 start + 1.0 ride + 7.2 extra = 58.2.
		View dialog = summary();
		assertEquals("1007", text(dialog, R.id.tv_bookingID));
		assertEquals("4.6 Km", text(dialog, R.id.tv_distance));
		assertEquals("00:01", text(dialog, R.id.tv_duration_time));
		assertEquals("50.0 Rs.", text(dialog, R.id.tv_fare));
		assertEquals("1.0 Rs.", text(dialog, R.id.tv_ridefare));
		assertEquals("7.2 Rs.", text(dialog, R.id.tv_extra_fare));
		assertEquals("58.2 Rs.", text(dialog, R.id.tv_total_fare));

		// The server's trip-end packet has the trip id in field 1, the km in field 7, the fare in
		// field 8, the booking id in field 11 and 1.0 in field 17.
		FleetServer.Packet end = Phone.uplink(server, "05", 1).get(0);
		assertEquals("5001", end.field(1));
		assertEquals("4.6", end.field(7));
		assertEquals("58.3", end.field(8));
		assertEquals("1007", end.field(11));
		assertEquals("1.0", end.field(17));
		// Location packets of type 02 must also reach the server within 10 seconds.
		assertTrue(Phone.runUntil(() -> !server.packets("02").isEmpty(), 10000));

		// OK on the summary starts Home and finishes the meter screen.
		dialog.findViewById(R.id.tv_ok).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aSelfBookingWithoutTariffShowsTheSummarysTotalAsTheFinalFare() {
		app.getSharedPreferences("LoginPref", 0).edit().putString("Metertype", "A").commit();
		// SelfBookingTask puts the double 0 for an empty TariffType, which the meter reads as tariff 0.
		MeterTariffActivity activity = open(selfBooking().putExtra("tariffId", 0.0));
		meter();
		drive();
		activity.findViewById(R.id.tv_stop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View dialog = summary();
		assertEquals("58.2 Rs.", text(dialog, R.id.tv_total_fare));
		// With tariff 0, the final fare shown is the summary's own total, 58.2.
		assertEquals("Rs. 58.2", text(dialog, R.id.tv_final_fare));
	}

	@Test
	public void manualMeterTakesTheFareFromTheKeypad() {
		MeterTariffActivity activity = open(booking());
		meter();
		// The meter's first minute; the screen's 5-second refresh last read the run time just before it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		View keypad = activity.findViewById(R.id.AlllinearLayout);
		TextView amount = activity.findViewById(R.id.Rupees);
		// With the default meter type, stop opens the keypad instead of ending the trip, and
		// closeKeypad hides it again.
		activity.findViewById(R.id.tv_stop).performClick();
		assertEquals(View.VISIBLE, keypad.getVisibility());
		activity.findViewById(R.id.closeKeypad).performClick();
		assertEquals(View.GONE, keypad.getVisibility());
		activity.findViewById(R.id.tv_stop).performClick();
		// OK with no amount entered is refused with a toast.
		activity.findViewById(R.id.OK_Button).performClick();
		assertEquals("Please Enter Amount", ShadowToast.getTextOfLatestToast());
		// The twenty key enters 200.
		activity.findViewById(R.id.twenty).performClick();
		assertEquals("200", amount.getText().toString());
		// Keys 1, 4 and 7 make 200147, clear removes the last digit to give 20014, and then 0, dot
		// and 5 give 200140.5.
		for (int id : new int[] {R.id.one, R.id.four, R.id.seven, R.id.clear_Button, R.id.Zero, R.id.dot_button, R.id.five}) {
			activity.findViewById(id).performClick();
		}
		assertEquals("200140.5", amount.getText().toString());
		activity.findViewById(R.id.dot_button).performClick();
		activity.findViewById(R.id.OK_Button).performClick(); // "200140.5." is no amount
		// The two toasts so far are the empty-amount one and the one for the second dot.
		assertEquals(2, ShadowToast.shownToastCount());
		activity.findViewById(R.id.ten).performClick();
		activity.findViewById(R.id.dot_button).performClick();
		activity.findViewById(R.id.five).performClick();
		// The accepted amount is 50.5, as both the summary and the queued packet show.
		activity.findViewById(R.id.OK_Button).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		View dialog = summary();
		assertEquals("Rs. 50.5", text(dialog, R.id.tv_manually_fare));
		assertEquals("1001", text(dialog, R.id.tv_bookingID));
		// The trip-end row is queued in the TaxiData table; split on commas, field 0 is the ##05
		// header, field 6 the duration and field 8 the keypad amount.
		Cursor queued = new DatabaseHelper(app).getReadableDatabase().rawQuery("SELECT TaxiDataValues FROM TaxiData", null);
		assertTrue(queued.moveToFirst());
		String[] end = queued.getString(0).split(",");
		queued.close();
		assertEquals("##05", end[0]);
		assertEquals("50.5", end[8]);
		assertEquals("00:01", end[6]);
	}

	@Test
	public void opensAndEndsWithoutALastKnownGpsFix() throws Exception {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// No last known GPS fix, and no stored GPSPref fix either, so the driver can only be
		// placed once a fix arrives.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		// Google map with no stored fix either: the first fix comes in, and the next refresh puts the driver there.
		app.getSharedPreferences("GPSPref", 0).edit().remove("GPSLat").remove("GPSLng").commit();
		GoogleMap map = Phone.googleMap(open(booking()));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(13.0870);
		fix.setLongitude(80.2120);
		// The fix comes through the LocationManager shadow, and a 5 s idle lets the refresh move
		// the driver marker, the last marker, to 13.0870.
		shadowOf(locations).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(13.0870, map.getMarkers().get(map.getMarkers().size() - 1).getPosition().latitude, 1e-9);

		// OSM map: the driver shows at the stored fix, and stop ends an automatic trip there.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		Phone.at(13.0850, 80.2101);
		app.getSharedPreferences("LoginPref", 0).edit().putString("Maptype", "O").putString("Metertype", "A").commit();
		MeterTariffActivity osm = open(booking());
		org.osmdroid.views.overlay.Marker driver = (org.osmdroid.views.overlay.Marker) ((MapView) osm.findViewById(R.id.osmmap)).getOverlays().get(0);
		assertEquals(80.2101, driver.getPosition().getLongitude(), 1e-9);
		// Metertype A makes stop end the trip at once, using the stored fix as the end position.
		osm.findViewById(R.id.tv_stop).performClick();
		FleetServer.Packet end = Phone.uplink(server, "05", 1).get(0);
		// Fields 9 and 10 hold that stored fix, with 13.0850 written as 13.085 without its
		// trailing zero.
		assertEquals("13.085", end.field(9));
		assertEquals("80.2101", end.field(10));
	}

	@Test
	public void longPressOnPanicSendsTheAlert() throws Exception {
		MeterTariffActivity activity = open(booking());
		// One 5 s refresh runs before the long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		FleetServer.Packet panic = Phone.panic(activity, server);
		// The panic packet holds the trip id, the device id and the fixed position in fields 1, 2,
		// 5 and 6.
		assertEquals("5001", panic.field(1));
		assertEquals(Phone.IMEI, panic.field(2));
		assertEquals("13.085", panic.field(5));
		assertEquals("80.2101", panic.field(6));
	}
}
