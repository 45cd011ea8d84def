/*
 * Robolectric tests for the self-booking screen, which books a trip for the signed-in driver from
 * the current position and hands it to the meter screen. book() opens the screen and waits until
 * it either starts another activity or shows a dialog in place of its progress dialog. bookingOf()
 * then finds the server's trip by the tripId extra and returns its booking. The tests cover two
 * signed-in drivers with different car types, a missing GPS fix and a car type the server has no
 * tariff for.
 */
package com.braravel.selfbooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.Phone;
import com.braravel.ambameter.meter.MeterTariffActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class SelfBookingTest {

	private FleetServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = Phone.serve();
		app = Phone.setUp(13.0418, 80.2341);
		Phone.at(13.0418, 80.2341);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens SelfBooking as Home's Start or ib_book does and waits for the screen it leaves for. */
	private Intent book() throws Exception {
		SelfBooking activity = Robolectric.buildActivity(SelfBooking.class, new Intent(app, SelfBooking.class))
				.setup().get();
		// A one-element array lets the polling lambda save the started intent, since a lambda
		// cannot assign a local variable.
		Intent[] next = new Intent[1];
		assertTrue(Phone.runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
				|| ShadowAlertDialog.getLatestAlertDialog() != activity.progressDialog, 20000));
		// This is null when the screen ended in a dialog rather than starting an activity.
		return next[0];
	}

	/** The booking the server made for the trip the meter screen was given. */
	private Map<String, String> bookingOf(Intent meter) {
		Bundle extras = meter.getExtras();
		for (Map<String, String> trip : server.trips()) {
			if (trip.get("TripID").equals(String.valueOf(extras.getLong("tripId")))) {
				// Every trip found here must be marked Self "1" and be tied to the booking id the
				// meter screen was given.
				assertEquals("1", trip.get("Self"));
				assertEquals(trip.get("BookingID"), extras.getString("BookingOID"));
				return server.booking(trip.get("BookingID"));
			}
		}
		// This is reached only when no server trip has the tripId from the extras.
		throw new AssertionError("no trip " + extras.getLong("tripId"));
	}

	@Test
	public void googleMapDriverBooksTheGeocodedPickupAndStartsTheMeter() throws Exception {
		Phone.signedIn(server, "ravi");
		Intent meter = book();
		// A successful booking starts the meter screen directly with the tariff values as extras.
		assertEquals(MeterTariffActivity.class.getName(), meter.getComponent().getClassName());
		assertEquals("Booked Successfully", ShadowToast.getTextOfLatestToast());
		Map<String, String> booking = bookingOf(meter);
		assertEquals("T. Nagar, Chennai, Tamil Nadu 600017, India", booking.get("FromPlace"));
		assertEquals("1", booking.get("CarType"));
		assertEquals("101", booking.get("acceptedBy"));
		Bundle extras = meter.getExtras();
		assertEquals(1, extras.getInt("tariffId"));
		assertEquals(50.0, extras.getDouble("StartFare"), 0);
		// The tariff values asserted here are those the server holds for car type 1.
		assertEquals(4.0, extras.getDouble("MinKm"), 0);
		assertEquals(12.0, extras.getDouble("DayAddtFare"), 0);
		assertEquals(18.0, extras.getDouble("NightAddtFare"), 0);
		assertEquals(1.0, extras.getDouble("WaitFare"), 0);
		assertEquals(1.0, extras.getDouble("RideFare"), 0);
		assertEquals(13.0418, extras.getDouble("FromLat"), 1e-9);
		assertEquals(80.2341, extras.getDouble("FromLng"), 1e-9);
	}

	@Test
	public void offlineMapDriverBooksFromTheStoredCoordinates() throws Exception {
		Phone.signedIn(server, "priya");
		Intent meter = book();
		assertEquals(MeterTariffActivity.class.getName(), meter.getComponent().getClassName());
		Map<String, String> booking = bookingOf(meter);
		assertEquals("2", booking.get("CarType"));
		assertEquals("102", booking.get("acceptedBy"));
		// This driver's car type 2 gives a different start fare, 60.0, while the start coordinates
		// still come from the stored position.
		assertEquals(60.0, meter.getExtras().getDouble("StartFare"), 0);
		assertEquals(13.0418, meter.getExtras().getDouble("FromLat"), 1e-9);
	}

	@Test
	public void withoutAFixOrARefusedBookingItReturnsHome() throws Exception {
		Phone.signedIn(server, "ravi");
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With no last known GPS fix, the screen shows a toast, returns home and books nothing.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		Intent home = book();
		assertEquals("Searching for GPS location", ShadowToast.getTextOfLatestToast());
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(server.trips().isEmpty());

		// the server has no tariff for car type 3
		Phone.setUp(13.0418, 80.2341);
		app.getSharedPreferences("LoginPref", 0).edit().putString("Cartype", "3").commit();
		// A refused booking starts no activity until the failure dialog's positive button is
		// pressed, which then opens home.
		assertEquals(null, book());
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Booking Failed", shadowOf(failed).getMessage().toString());
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(server.trips().isEmpty());
	}
}
