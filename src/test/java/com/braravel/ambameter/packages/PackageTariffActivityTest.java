/*
 * Robolectric tests for the hourly/km package trip screen and its distance meter service, run
 * against a local FleetServer. start() opens the screen with booking extras for a given package km
 * and elapsed duration, while storedPackage() writes the TariffPref values the screen would store,
 * so that the meter service can be tested without the screen. The tests feed positions to the
 * service, then read the fare and distance strings it leaves in TariffPref, the screen's views,
 * the trip-end dialog and the packets sent to the server. Later tests also cover tiered packages
 * kept in PackageInfo and the elapsed-hour charge.
 */
package com.braravel.ambameter.packages;

import static com.braravel.ambameter.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.Phone;
import com.braravel.ambameter.R;
import com.braravel.ambameter.UserLocationActivity;
import com.google.android.gms.maps.GoogleMap;

import java.util.List;
import java.util.Map;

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
public class PackageTariffActivityTest {

	/**
	 * LAT/LNG are the phone's position and the trip's start; latitude assertions compare against
	 * LAT.
	 */
	private static final double LAT = 13.0418, LNG = 80.2341;
	private FleetServer server;
	private Application app;
	/**
	 * TariffPref is the store that both the screen and the meter service read and write, so most
	 * fare assertions read it directly.
	 */
	private SharedPreferences tariff;
	private ActivityController<PackageTariffActivity> screen;

	@Before
	public void setUp() throws Exception {
		server = Phone.serve();
		app = Phone.setUp(LAT, LNG);
		Phone.signedIn(server, "ravi");
		Phone.at(LAT, LNG);
		app.getSharedPreferences("tripInfo", 0).edit().putInt("tariff", 2).putLong("TripId", 5001).commit();
		tariff = app.getSharedPreferences("TariffPref", 0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Booking 1002's extras as UserLocationActivity hands them on, with Chennai Central as destination. */
	private PackageTariffActivity start(String packageKm, long duration) {
		// packageKm and Duration vary per test; the package is fixed at Rs 800 for 4 hours, with
		// 10 per extra km and 100 per extra hour.
		Intent trip = new Intent(app, PackageTariffActivity.class).putExtra("FromLat", LAT).putExtra("FromLng", LNG)
				.putExtra("toLat", 13.0827).putExtra("toLng", 80.2757).putExtra("Username", "Meena Sundar")
				.putExtra("Tariff", "2").putExtra("tariffId", 2).putExtra("BookingOID", "1002").putExtra("MinKm", 0.0)
				.putExtra("StartFare", 0.0).putExtra("DayAddtFare", 10.0).putExtra("NightAddtFare", 12.0)
				.putExtra("WaitFare", 1.0).putExtra("packageFares", 800.0).putExtra("packageKm", packageKm)
				.putExtra("packageHrs", 4).putExtra("addtFare", 10.0).putExtra("addtHour", 100.0)
				.putExtra("RideFare", 0.0).putExtra("Duration", duration).putExtra("CouponFare", 0.0)
				.putExtra("avilEmptyKm", 0.0).putExtra("tripId", 5001L).putExtra("TotalKm", 0.0).putExtra("TotalFare", 0.0);
		// The controller is kept so that tests can later pause, stop and destroy the same screen.
		screen = Robolectric.buildActivity(PackageTariffActivity.class, trip).setup();
		return screen.get();
	}

	/** The package meter as the screen starts it. */
	private PackageDistanceCalcService meter() {
		// Creating the service is what starts metering; positions fed before this call are not
		// part of the service tests.
		return Robolectric.buildService(PackageDistanceCalcService.class).create().get();
	}

	/** The tariff values the screen stores for a package of packageKm km and 4 hours. */
	private void storedPackage(String packageKm, long travelledSec) {
		// Doubles are written as raw long bits, matching how the screen stores them.
		// SelectedHourinSec is 4 hours, 14400 s, and TravelledHourinSec sets how much of it has
		// been used.
		tariff.edit().putLong("packageFares", Double.doubleToLongBits(800)).putString("packageKm", packageKm)
				.putInt("packageHrs", 4).putLong("SelectedHourinSec", 14400).putLong("addtFare", Double.doubleToLongBits(10))
				.putLong("addtHour", Double.doubleToLongBits(100)).putLong("WaitFare", Double.doubleToLongBits(1))
				.putLong("RunningTripID", 5001).putLong("TravelledHourinSec", travelledSec).commit();
	}

	private View summary(PackageTariffActivity activity) throws InterruptedException {
		// This waits up to 5000 ms for the trip-end dialog, which must not be cancelable, so it
		// cannot be dismissed by back or an outside tap.
		DialogFragment dialog = Phone.dialog(activity, "TripEndDialog", 5000);
		assertFalse(dialog.isCancelable());
		return dialog.getView();
	}

	@Test
	public void acceptedPackageBookingShowsItsPackageAndDriver() throws Exception {
		UserLocationActivity pickup = Robolectric.buildActivity(UserLocationActivity.class,
				Phone.acceptBooking(server, "1002")).setup().get();
		// The screen is opened through the pickup screen's start button, so its extras come from
		// the accepted booking.
		PackageTariffActivity activity = Phone.open(pickup.findViewById(R.id.ib_start), PackageTariffActivity.class);
		View screen = activity.getWindow().getDecorView();
		assertEquals("4 hrs - 40 Kms", text(screen, R.id.tv_fare_title));
		assertEquals("Rs 10.0/Km", text(screen, R.id.tv_fare));
		assertEquals("Ravi Kumar", text(screen, R.id.tv_driver_name));
		assertEquals("TN 09 AB 1234", text(screen, R.id.tv_veh_no));
		// The package description is stored as well as shown, in the format hours, km, extra-km
		// rate and extra-hour rate.
		assertEquals("4 Hrs - 40 Kms (Rs 10.0/addtKm - Rs 100.0/addtHr)", tariff.getString("PackageDisplay", ""));
		// RunningTripID must match the trip id the server gave booking 1002.
		assertEquals(Long.parseLong(server.booking("1002").get("tripId")), tariff.getLong("RunningTripID", 0));
		GoogleMap map = Phone.googleMap(activity);
		assertEquals(LAT, map.getMarkers().get(0).getPosition().latitude, 1e-9);
	}

	@Test
	public void routeToTheDestinationOnTheGoogleMap() throws Exception {
		PackageTariffActivity activity = start("40", 0);
		GoogleMap map = Phone.googleMap(activity);
		// The route is drawn asynchronously, so the test polls for up to 15 s for the polyline.
		assertTrue(Phone.runUntil(() -> !map.getPolylines().isEmpty(), 15000));
		assertEquals(Color.BLUE, map.getPolylines().get(0).getColor());
		assertEquals(3, map.getMarkers().size());
		assertEquals(13.0827, map.getMarkers().get(2).getPosition().latitude, 1e-9);
	}

	@Test
	public void osmMapShowsTheDriverAtTheFix() {
		// Maptype "O" selects the osmdroid map; the driver marker is its first overlay.
		app.getSharedPreferences("LoginPref", 0).edit().putString("Maptype", "O").commit();
		PackageTariffActivity activity = start("40", 0);
		MapView osm = activity.findViewById(R.id.osmmap);
		assertEquals(View.VISIBLE, osm.getVisibility());
		Marker driver = (Marker) osm.getOverlays().get(0);
		assertEquals(LAT, driver.getPosition().getLatitude(), 1e-6);
	}

	@Test
	public void durationCountsUpEachSecondUntilTheScreenGoes() throws Exception {
		// Duration 59 s starts the count one second short of a minute, so the first tick moves the
		// display to 00:01 and TravelledHourinSec to at least 60.
		PackageTariffActivity activity = start("40", 59);
		assertTrue(Phone.runUntil(() -> activity.tvDuration.getText().toString().equals("00:01"), 5000));
		assertTrue(tariff.getLong("TravelledHourinSec", 0) >= 60);
		screen.pause().stop().destroy();
		long travelled = tariff.getLong("TravelledHourinSec", 0);
		// After destroy, the count must not change for 2.5 s, which shows the 1 s timer has
		// stopped; the location listeners must also be gone.
		assertFalse(Phone.runUntil(() -> tariff.getLong("TravelledHourinSec", 0) != travelled, 2500));
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void meterCountsTheDriveAndTheWaitAndSendsPositions() throws Exception {
		PackageTariffActivity activity = start("40", 0);
		meter();
		// Three moves of 0.0009° latitude, about 0.1 km each, make the expected 0.3 km, which
		// stays within the 40 km package, so the fare stays at Rs.800.
		Phone.drive(LNG, 13.0427, 13.0436, 13.0445);
		Phone.drive(LNG, 13.0445, 13.0445, 13.0445, 13.0445, 13.0445, 13.0445, 13.0445, 13.0445, 13.0445, 13.0445);
		assertEquals("0.3", tariff.getString("TotalKmStr", ""));
		assertEquals("Rs.800", tariff.getString("TotalFareStr", ""));
		assertEquals("0.3 km", activity.tvDistance.getText().toString());
		assertEquals("Rs.800", activity.tvTotalFare.getText().toString());
		// 11 still ticks are one waiting unit at the booking's wait fare
		assertEquals(1.0, Double.longBitsToDouble(tariff.getLong("TotalWaitFare", 0)), 1e-9);
		assertEquals("00:01", tariff.getString("WaitingTime", ""));
		FleetServer.Packet position = Phone.uplink(server, "02", 1).get(0);
		assertEquals("5001", position.field(1));
		assertEquals(Phone.IMEI, position.field(2));
	}

	@Test
	public void stopShowsTheKeypadAndOkEndsTheTripWithTheAmount() throws Exception {
		PackageTariffActivity activity = start("40", 0);
		// With the default meter type, stop opens the amount keypad.
		activity.findViewById(R.id.tv_stop).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.AlllinearLayout).getVisibility());
		activity.findViewById(R.id.OK_Button).performClick();
		assertEquals("Please Enter Amount", ShadowToast.getTextOfLatestToast());
		// The keys append "10", "5", ".", "5" to make "105.5", and clear removes the last
		// character, leaving "105.".
		for (int key : new int[] {R.id.ten, R.id.five, R.id.dot_button, R.id.five, R.id.clear_Button}) {
			activity.findViewById(key).performClick();
		}
		assertEquals("105.", text(activity, R.id.Rupees));
		// OK ends the trip with 105 as the amount, and the summary must show the package header
		// row.
		activity.findViewById(R.id.OK_Button).performClick();
		View summary = summary(activity);
		assertEquals("1002", text(summary, R.id.tv_bookingID));
		assertEquals("Rs. 105.0", text(summary, R.id.tv_manually_fare));
		assertEquals(View.VISIBLE, summary.findViewById(R.id.tr_header_package).getVisibility());
		// In the trip-end packet, field 1 is the trip id, 5 the tariff, 8 the amount and 11 the
		// booking id.
		List<FleetServer.Packet> end = Phone.uplink(server, "05", 1);
		assertEquals("5001", end.get(0).field(1));
		assertEquals("2", end.get(0).field(5));
		assertEquals("105.0", end.get(0).field(8));
		assertEquals("1002", end.get(0).field(11));
		// the 1-second timer has stopped with the trip
		long travelled = tariff.getLong("TravelledHourinSec", 0);
		assertFalse(Phone.runUntil(() -> tariff.getLong("TravelledHourinSec", 0) != travelled, 2500));
		// Confirming the summary returns to HomeActivity.
		summary.findViewById(R.id.tv_ok).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void automaticMeterEndsAtOnceWithTheExtraKmOfThePackage() throws Exception {
		// Metertype "A" makes stop end the trip at once with the metered fare.
		app.getSharedPreferences("LoginPref", 0).edit().putString("Metertype", "A").commit();
		// A 1 km package, so the drive goes past it and draws an extra-km charge.
		PackageTariffActivity activity = start("1", 0);
		meter();
		Phone.drive(LNG, 13.0463, 13.0508, 13.0553);
		activity.findViewById(R.id.tv_stop).performClick();
		View summary = summary(activity);
		assertEquals("0.5 Km", text(summary, R.id.tv_distance));
		assertEquals("1 Km", text(summary, R.id.tv_min_km2));
		assertEquals("800.0 Rs.", text(summary, R.id.tv_fare2));
		assertEquals("5.4 Rs.", text(summary, R.id.tv_extra_fare));
		// The final fare is the package's 800.0 plus the extra 5.4, which gives 805.4, and it is
		// repeated in field 8 of the trip-end packet.
		assertEquals("Rs. 805.4", text(summary, R.id.tv_final_fare));
		assertEquals("805.4", Phone.uplink(server, "05", 1).get(0).field(8));
	}

	@Test
	public void withoutALastKnownFixTheTripRunsAndEndsAtTheStoredPosition() throws Exception {
		// With no last known GPS fix, the start marker and the trip-end latitude must still be
		// LAT, the position set in setUp.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		assertEquals(LAT, Phone.googleMap(start("40", 0)).getMarkers().get(0).getPosition().latitude, 1e-9);
		app.getSharedPreferences("LoginPref", 0).edit().putString("Maptype", "O").putString("Metertype", "A").commit();
		PackageTariffActivity activity = start("40", 0);
		meter();
		activity.findViewById(R.id.tv_stop).performClick();
		summary(activity);
		assertEquals(String.valueOf(LAT), Phone.uplink(server, "05", 1).get(0).field(9));
	}

	@Test
	public void panicAlertReachesTheServer() throws Exception {
		PackageTariffActivity activity = start("40", 0);
		// The panic packet carries the trip id in field 1 and the latitude in field 5.
		FleetServer.Packet panic = Phone.panic(activity, server);
		assertEquals("5001", panic.field(1));
		assertEquals(String.valueOf(LAT), panic.field(5));
	}

	@Test
	public void fixedPackageCountsOnlyRealMovesAndChargesTheExtraKm() {
		// No screen is opened here; the service runs only on the values stored for a 1 km package.
		storedPackage("1", 0);
		meter();
		// jitter, two half-km moves, a 1.1 km jump, another half km
		Phone.drive(LNG, 13.0419, 13.0463, 13.0508, 13.0608, 13.0653);
		// 1.54 km over a 1 km package leaves about 0.542 km at 10 per km, or 5.42, which with the
		// package's 800 gives Rs.805.42.
		assertEquals("1.54", tariff.getString("TotalKmStr", ""));
		assertEquals("Rs.805.42", tariff.getString("TotalFareStr", ""));
	}

	@Test
	public void afterThePackageHoursEachExtraHourCostsTheHourRate() {
		// 16200 s travelled against the 14400 s package is 1800 s, half an hour over; at 100 per
		// hour that adds 50, so 800 becomes Rs.850.
		storedPackage("40", 16200);
		meter();
		assertEquals("Rs.850", tariff.getString("TotalFareStr", ""));
	}

	@Test
	public void pastItsKmATierPackageMovesToTheNextTier() {
		storedPackage("1", 0);
		// two tier rows, stored as AcceptTripTask stores them
		app.getSharedPreferences("PackageInfo", 0).edit().putInt("PackStatus", 2).putInt("PackSize", 2)
				.putString("PackHour0", "8").putString("PackKm0", "2").putString("PackAmount0", "1500")
				.putString("PackHour1", "12").putString("PackKm1", "3").putString("PackAmount1", "2000").commit();
		// With PackStatus 2 and two rows, passing the 1 km package moves pricing to the first row:
		// 8 hours, 2 km and 1500.
		meter();
		Phone.drive(LNG, 13.0463, 13.0508, 13.0553, 13.0553);
		// The fare is that row's 1500 plus 5.42, and PackageDisplay is rewritten with the row's
		// hours and km while keeping the booking's extra rates.
		assertEquals("Rs.1505.42", tariff.getString("TotalFareStr", ""));
		assertEquals("8 Hrs - 2.0 Kms (Rs 10.0/addtKm - Rs 100.0/addtHr)", tariff.getString("PackageDisplay", ""));
	}

	@Test
	public void aPackageWithoutTiersAcceptedAfterOneWithTiersIsPricedByItsOwn() throws Exception {
		// The first acceptance of booking 1002 leaves its package data behind; the second offers a
		// copy with a 1 hour, 2 km, 300 package, to check that the earlier data does not carry
		// over.
		Phone.acceptBooking(server, "1002");
		Map<String, String> booking = server.booking("1002");
		booking.put("CustomerName", "Vijay Anand");
		booking.put("Amount", "300");
		booking.put("Hours", "1");
		booking.put("KMs", "2");
		UserLocationActivity pickup = Robolectric.buildActivity(UserLocationActivity.class,
				Phone.acceptBooking(server, server.offer(booking, "101"))).setup().get();
		Phone.open(pickup.findViewById(R.id.ib_start), PackageTariffActivity.class);
		meter();
		Phone.drive(LNG, 13.0463, 13.0508, 13.0553, 13.0598, 13.0643, 13.0688, 13.0688);
		// The expected fare is the new package's 300 plus 10.65 for the distance beyond its 2 km.
		assertEquals("Rs.310.65", tariff.getString("TotalFareStr", ""));
	}
}
