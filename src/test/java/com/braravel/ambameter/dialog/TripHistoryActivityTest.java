/*
 * Robolectric tests of the trip history screen against a local FleetServer that is started for
 * each test. setUp serves it, fixes the device position and signs a driver in, and tearDown stops
 * it. One test ends two trips through BookingService and checks that the server holds their
 * trip-end packets. It then opens the screen from Home's button and checks each row, the totals
 * and the Home button. The other test opens the screen directly with no saved trips and checks the
 * empty state and Back.
 */
package com.braravel.ambameter.dialog;

import static com.braravel.ambameter.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.Phone;
import com.braravel.ambameter.R;
import com.braravel.ambameter.support.BookingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fleetserver.FleetServer;

/** Trip history (issue 11): the trips the server stored from the app's trip-end packets. */
@RunWith(RobolectricTestRunner.class)
public class TripHistoryActivityTest {

	/**
	 * A fresh server per test, so trips saved in one test never show in another.
	 */
	private FleetServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = Phone.serve();
		app = Phone.setUp(13.0827, 80.2707);
		Phone.signedIn(server, "ravi");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void listsTheTripsEndedInTheApp() throws Exception {
		// Two trips end in the app (a noon one and an evening one) and reach the server.
		BookingService trips = new BookingService();
		// The trip id, date, time, duration, km and amount given here are exactly what row 0 must
		// show later.
		trips.saveTripDetails(app, 5001L, Phone.IMEI, "2025-3-14", "12:30:00", 1, "00:25", "7.5", "250.0", 13.08,
				80.21, "1001", "0", "50.0", 0.0, 0.0, "11", "1.0", "201", "tok101", "21", 0.0);
		trips.saveTripDetails(app, 5002L, Phone.IMEI, "2025-3-15", "18:05:00", 1, "00:12", "3.2", "120.5", 13.0,
				80.25, "1005", "0", "50.0", 0.0, 20.0, "11", "1.0", "201", "tok101", "21", 0.0);
		// Exactly two type-05 trip-end packets must be on the server before the screen opens, so
		// both trips are there to list.
		assertEquals(2, Phone.uplink(server, "05", 2).size());

		// Home's history button opens the screen.
		TripHistoryActivity history = Phone.open(Phone.home().get().findViewById(R.id.ib_history),
				TripHistoryActivity.class);
		ListView list = history.findViewById(R.id.lv_trip_history);
		// The list is filled after the screen opens, so the test polls for up to 20 seconds until
		// an adapter is set before counting rows.
		assertTrue(Phone.runUntil(() -> list.getAdapter() != null, 20000));
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// Row 0 shows the first trip: its id, the duration with an hh:mm suffix, the date and time
		// as weekday, day, month, year and 12-hour clock, the km with a Kms suffix and the amount
		// with two decimals (250.0 becomes RS 250.00).
		assertEquals("5001", text(row, R.id.text1));
		assertEquals("00:25 (hh:mm)", text(row, R.id.text2));
		assertEquals("Fri,14 Mar 2025, 12:30 PM", text(row, R.id.text3));
		assertEquals("7.5 Kms", text(row, R.id.text4));
		assertEquals("RS 250.00", text(row, R.id.text5));
		// The second trip's 18:05:00 shows as 06:05 PM, so the time is turned into 12-hour form.
		assertEquals("Sat,15 Mar 2025, 06:05 PM", text(list.getAdapter().getView(1, null, list), R.id.text3));
		assertEquals("2", text(history.getWindow().getDecorView(), R.id.tv_trip_count));
		// The total is the sum of both amounts: 250.0 + 120.5 = 370.50.
		assertEquals("RS 370.50", text(history.getWindow().getDecorView(), R.id.tv_total_amount));
		assertEquals(View.GONE, history.findViewById(R.id.tv_no_records).getVisibility());

		// Home must be started with an avilEmptyKm extra, and the history screen must finish
		// itself.
		history.findViewById(R.id.tv_home).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.hasExtra("avilEmptyKm"));
		assertTrue(history.isFinishing());
	}

	@Test
	public void aDriverWithNoTripsSeesNoRecordsAndBackCloses() throws Exception {
		// Built directly with no trips saved, so the server has nothing to list.
		TripHistoryActivity history = Robolectric.buildActivity(TripHistoryActivity.class).setup().get();
		View noRecords = history.findViewById(R.id.tv_no_records);
		// The empty message appears only after loading, and it replaces the list, which must be
		// GONE.
		assertTrue(Phone.runUntil(() -> noRecords.getVisibility() == View.VISIBLE, 20000));
		assertEquals(View.GONE, history.findViewById(R.id.lv_trip_history).getVisibility());
		history.findViewById(R.id.tv_back).performClick();
		assertTrue(history.isFinishing());
		// Back only finishes the screen and, unlike Home, starts no activity.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}
}
