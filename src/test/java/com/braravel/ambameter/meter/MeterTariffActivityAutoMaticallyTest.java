/*
 * Robolectric tests of the automatic meter screen, opened the way the app opens it: booking 1006
 * is accepted on Home, the drive-to-pickup screen opens and its start button opens the meter. Each
 * test runs against a fresh FleetServer with the device fixed at one position. The start helper
 * can pick the OSM map and can add a drop point. The tests cover the map setup and route, the
 * empty-km field of the trip-start packet, the tile refresh from the meter service's preferences,
 * the stop confirmation and the summary across rotations, and the panic alert.
 */
package com.braravel.ambameter.meter;

import static com.braravel.ambameter.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braravel.ambameter.Phone;
import com.braravel.ambameter.R;
import com.braravel.ambameter.UserLocationActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fleetserver.FleetServer;

/**
 * The automatic meter screen as the drive-to-pickup screen opens it for a driver with the
 * automatic meter (priya, Metertype "A"), against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterTariffActivityAutoMaticallyTest {

	/**
	 * Started in setUp and stopped in tearDown, so each test sees only its own packets and
	 * bookings.
	 */
	private FleetServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = Phone.serve();
		app = Phone.setUp(13.0827, 80.2707);
		Phone.signedIn(server, "priya");
		Phone.at(13.0827, 80.2707);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Accepts booking 1006 on Home (map radio osm or Google), opens the drive-to-pickup screen and
	 * presses its start; then opens the screen that start asked for.
	 */
	private MeterTariffActivityAutoMatically start(boolean osm, Double toLat, Double toLng) throws Exception {
		Intent pickup = Phone.acceptBooking(server, "1006");
		// The empty loop drains every stop-service request Home made, so later
		// getNextStoppedService checks see only what the meter screen stops.
		while (shadowOf(app).getNextStoppedService() != null) { // Home stops any meter left running
		}
		// Copying the value of checkbutton1 into selectcheckId is how the OSM radio choice reaches
		// the screens; with osm false the Google map is shown.
		if (osm) pickup.putExtra("selectcheckId", pickup.getIntExtra("checkbutton1", 0)); // OSM radio on Home
		// Only when a drop point is given; otherwise the pickup intent keeps the drop values
		// Home's list put in it.
		if (toLat != null) pickup.putExtra("toLat", toLat).putExtra("toLng", toLng);
		return Phone.open(Robolectric.buildActivity(UserLocationActivity.class, pickup).setup().get()
				.findViewById(R.id.ib_start), MeterTariffActivityAutoMatically.class);
	}

	@Test
	public void opensWithDriverPhotoFontsGoogleMapAndDirectionsRoute() throws Exception {
		// Home's list gives no drop point (BookingListTask puts 0.0); the route needs one: Adyar.
		MeterTariffActivityAutoMatically screen = start(false, 13.0012, 80.2565);
		assertEquals("Priya Raman", text(screen, R.id.tv_driver_name));
		assertEquals("TN 07 CD 5678", text(screen, R.id.tv_veh_no));
		assertEquals(R.drawable.meter_driver,
				shadowOf(((ImageView) screen.findViewById(R.id.iv_driver)).getDrawable()).getCreatedFromResId());
		TextView fare = screen.findViewById(R.id.tv_fare);
		TextView name = screen.findViewById(R.id.tv_driver_name);
		// A fare typeface that is set and differs from the driver name's shows that the fare tile
		// uses its own font.
		assertNotNull(fare.getTypeface());
		assertFalse(fare.getTypeface().equals(name.getTypeface()));
		assertEquals(View.GONE, screen.findViewById(R.id.osm_map).getVisibility());
		assertEquals(View.VISIBLE, screen.mapFragment.getView().getVisibility());

		GoogleMap map = screen.mapFragment.getMap();
		// The route arrives after the screen opens, so the test polls for up to 20 seconds for a
		// polyline; it must run from the driver's longitude 80.2707 to the drop's 80.2565.
		assertTrue(Phone.runUntil(() -> !map.getPolylines().isEmpty(), 20000));
		List<LatLng> route = map.getPolylines().get(0).getPoints();
		assertEquals(80.2707, route.get(0).longitude, 1e-4);
		assertEquals(80.2565, route.get(route.size() - 1).longitude, 1e-4);
		// At least one marker must sit at the drop latitude 13.0012 with the title End Location.
		boolean destination = false;
		for (com.google.android.gms.maps.model.Marker m : map.getMarkers()) {
			destination |= m.getPosition().latitude == 13.0012 && "End Location".equals(m.getTitle());
		}
		assertTrue(destination);
	}

	@Test
	public void osmRadioShowsTheOsmMapWithTheDriver() throws Exception {
		MeterTariffActivityAutoMatically screen = start(true, null, null);
		MapView map = screen.findViewById(R.id.osm_map);
		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals(View.GONE, screen.mapFragment.getView().getVisibility());
		// The driver's marker is the first OSM overlay and sits at the fixed position, longitude
		// 80.2707.
		Marker driver = (Marker) map.getOverlays().get(0);
		assertEquals(80.2707, driver.getPosition().getLongitude(), 1e-9);
	}

	@Test
	public void osmRouteAndDestinationStayWhenTheDriverMoves() throws Exception {
		MeterTariffActivityAutoMatically screen = start(true, 13.0012, 80.2565);
		MapView map = screen.findViewById(R.id.osm_map);
		// Waits for the route polyline before moving, so the move is checked against a route that
		// is already drawn.
		assertTrue(Phone.runUntil(() -> map.getOverlays().stream().anyMatch(o -> o instanceof Polyline), 20000));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(13.0800);
		fix.setLongitude(80.2700);
		// A new GPS fix is pushed through the LocationManager shadow, and the main looper is idled
		// so the screen handles it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		List<Overlay> overlays = map.getOverlays();
		assertTrue(overlays.stream().anyMatch(o -> o instanceof Polyline));
		// After the move the route and the destination marker at 80.2565 must still be there, and
		// the last overlay must be the driver marker at the new longitude 80.2700.
		assertTrue(overlays.stream().anyMatch(o -> o instanceof Marker && ((Marker) o).getPosition().getLongitude() == 80.2565));
		assertEquals(80.2700, ((Marker) overlays.get(overlays.size() - 1)).getPosition().getLongitude(), 1e-9);
	}

	@Test
	public void tripStartSendsTheEmptyKmOnADecimalCommaDevice() throws Exception {
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma, so formatting with the default locale
		// would give 1,25; the finally block restores the locale for the other tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			// The empty km is handed in as 1.25 and must reach field 3 of the second type-04
			// packet with a decimal point.
			Intent pickup = Phone.acceptBooking(server, "1006").putExtra("avilEmptyKm", 1.25);
			Phone.open(Robolectric.buildActivity(UserLocationActivity.class, pickup).setup().get()
					.findViewById(R.id.ib_start), MeterTariffActivityAutoMatically.class);
			assertEquals("1.25", Phone.uplink(server, "04", 2).get(1).field(3));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void periodicRefreshShowsTheMetersFigures() throws Exception {
		MeterTariffActivityAutoMatically screen = start(false, null, null);
		// The service is built from the start intent the screen actually sent and then given one
		// start command, as the system would do.
		Robolectric.buildService(MeterDistanceCalcService.class, meterService()).create().startCommand(0, 1);
		// Moving 0.005 degrees east gives the meter a distance to count.
		Phone.at(13.0827, 80.2757);
		SharedPreferences tariff = app.getSharedPreferences("TariffPref", 0);
		// Polls until the meter has counted some distance and the distance tile shows that same
		// value with a km suffix, so the other tiles are compared after a refresh.
		assertTrue(Phone.runUntil(() -> !"0.0".equals(tariff.getString("TotalKmStr", "0.0"))
				&& text(screen, R.id.tv_distance).equals(tariff.getString("TotalKmStr", "") + " km"), 20000));
		assertEquals(tariff.getString("MeterFare", null), text(screen, R.id.tv_fare));
		assertEquals(tariff.getString("TotalFareStr", null), text(screen, R.id.tv_total_fare));
		assertEquals(tariff.getString("Duration", null), text(screen, R.id.tv_duration));
	}

	@Test
	public void stopYesEndsTheTripAndShowsTheSummary() throws Exception {
		MeterTariffActivityAutoMatically screen = start(false, null, null);
		// Created so that its stop can be seen through the shadow application once Yes is pressed.
		Robolectric.buildService(MeterDistanceCalcService.class, meterService()).create();
		screen.findViewById(R.id.tv_stop).performClick();
		// The click shows the dialog through a fragment transaction, which commits only when the
		// main looper runs; dialog idles the looper first.
		DialogFragment confirm = dialog(screen, "TripEndAlertDialog");
		assertTrue(confirm.getDialog().isShowing());
		confirm.getView().findViewById(R.id.tv_yes).performClick();
		// Yes must stop the meter service, and only then is the summary dialog checked.
		assertEquals(MeterDistanceCalcService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(dialog(screen, "TripEndDialog").getDialog().isShowing());

		// The trip-end packet carries the device id in field 2, the fare in field 8 and the
		// booking id in field 11, and the server marks the booking completed.
		FleetServer.Packet end = Phone.uplink(server, "05", 1).get(0);
		assertEquals("356938035643817", end.field(2));
		assertEquals("60.0", end.field(8));
		assertEquals("1006", end.field(11));
		assertEquals("completed", server.booking("1006").get("status"));
	}

	@Test
	public void theConfirmationAndTheSummaryOutliveARotation() throws Exception {
		MeterTariffActivityAutoMatically screen = start(false, null, null);
		screen.findViewById(R.id.tv_stop).performClick();
		dialog(screen, "TripEndAlertDialog");
		// The phone turns while the confirmation shows, and again while the summary shows.
		screen.recreate();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// After the rotation the confirmation is a new dialog, so Yes is clicked on the latest
		// dialog rather than on the fragment found before.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		FleetServer.Packet end = Phone.uplink(server, "05", 1).get(0);
		// Field 1 must equal the trip id the server gave the booking, which shows that the
		// recreated screen still holds the trip.
		assertEquals(server.booking("1006").get("tripId"), end.field(1));
		assertEquals("1006", end.field(11));
		// The summary's owner is the recreated activity; recreating it once more must leave the
		// final fare text unchanged.
		Activity rotated = ShadowDialog.getLatestDialog().getOwnerActivity();
		String fare = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_final_fare);
		rotated.recreate();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(fare, text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_final_fare));
	}

	@Test
	public void stopNoClosesTheConfirmationAndTheMeterGoesOn() throws Exception {
		MeterTariffActivityAutoMatically screen = start(false, null, null);
		screen.findViewById(R.id.tv_stop).performClick();
		DialogFragment confirm = dialog(screen, "TripEndAlertDialog");
		confirm.getView().findViewById(R.id.tv_no).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// No only dismisses: the confirmation is gone or hidden, no service is stopped, no summary
		// fragment exists and the screen stays open.
		assertFalse(confirm.getDialog() != null && confirm.getDialog().isShowing());
		assertNull(shadowOf(app).getNextStoppedService());
		assertNull(screen.getSupportFragmentManager().findFragmentByTag("TripEndDialog"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void panicLongPressSendsTheAlert() throws Exception {
		MeterTariffActivityAutoMatically screen = start(false, null, null);
		// Phone.panic gives the panic packet the server got; field 1 must be the booking's server
		// trip id and field 6 the fixed longitude.
		FleetServer.Packet panic = Phone.panic(screen, server);
		assertEquals(server.booking("1006").get("tripId"), panic.field(1));
		assertEquals(80.2707, Double.parseDouble(panic.field(6)), 1e-9);
	}

	/** The meter service the screen started, which the host then runs. */
	private Intent meterService() {
		Intent started;
		// Skips other started services until the meter's intent turns up, and returns null if the
		// queue runs out first.
		while ((started = shadowOf(app).getNextStartedService()) != null
				&& !started.getComponent().getClassName().equals(MeterDistanceCalcService.class.getName())) {
		}
		return started;
	}

	private static DialogFragment dialog(MeterTariffActivityAutoMatically screen, String tag) {
		// Idling first lets pending fragment transactions commit, so findFragmentByTag finds
		// dialogs shown by a click just made.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
	}
}
