/*
 * Tests the booking list on Home against a FleetServer started per test: listing, accepting,
 * rejecting with a reason, a booking taken by another driver, and an accept that gets no reply.
 * home() signs a driver in, opens Home and waits until the list has an adapter or is not visible;
 * row() inflates the row for a booking id; reject() taps that row's reject button and returns the
 * reason dialog. Setup makes the media player report a one-minute source and turns the ring stream
 * up so the adapter's ringtone can play.
 */
package com.braravel.ambameter.adapter;

import static com.braravel.ambameter.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.Phone;
import com.braravel.ambameter.R;
import com.braravel.ambameter.UserLocationActivity;
import com.braravel.ambameter.util.RouteUrlBuilder;
import com.google.android.gms.maps.model.LatLng;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import fleetserver.FleetServer;

/** The booking requests on the home screen (issue 10): the list, accept and reject. */
@RunWith(RobolectricTestRunner.class)
public class CustomerRequestAdapterTest {

	private FleetServer server;
	private Application app;
	/**
	 * Set by home(), and row() and reject() read it, so each test calls home() first.
	 */
	private HomeActivity home;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		server = Phone.serve();
		app = Phone.setUp(13.0827, 80.2707);
		// The phone's media player can play the booking tone (a minute long), its ringer is audible.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens Home for ravi and waits for the booking list (null when it is hidden). */
	private CustomerRequestAdapter home() throws Exception {
		Phone.signedIn(server, "ravi");
		home = Phone.home().get();
		list = home.findViewById(R.id.lv_customer_list);
		// Either result ends the wait: an adapter means bookings arrived, while a list that is not
		// visible means there were none, and then null is returned.
		assertTrue(Phone.runUntil(() -> list.getAdapter() != null || list.getVisibility() != View.VISIBLE, 20000));
		return (CustomerRequestAdapter) list.getAdapter();
	}

	/** Taps the row's reject button; returns the reason dialog's view. */
	private View reject(View row) throws Exception {
		row.findViewById(R.id.ib_reject).performClick();
		return Phone.dialog(home, "Reject", 10000).getView();
	}

	private View row(CustomerRequestAdapter adapter, String bookingId) {
		// A fresh row is inflated on each call because no view is passed for reuse; the position
		// is the id's index in bookingIds.
		return adapter.getView(adapter.bookingIds.indexOf(bookingId), null, list);
	}

	@Test
	public void listsTheDriversOpenBookingsWithTheBookingSound() throws Exception {
		CustomerRequestAdapter adapter = home();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("[1001, 1002, 1003, 1004, 1005]", adapter.bookingIds.toString());
		View row = row(adapter, "1001");
		assertEquals("Arun Prakash", text(row, R.id.tv_customer_name));
		assertEquals("9000000001", text(row, R.id.tv_mobile_no));
		assertEquals("Anna Nagar, Chennai, Tamil Nadu", text(row, R.id.tv_from_loc));
		assertEquals("LandMark: Near Tower Park", text(row, R.id.tv_landmark));
		// A booking without a landmark hides the landmark line entirely rather than leaving it
		// empty.
		assertEquals(View.GONE, row(adapter, "1002").findViewById(R.id.tv_landmark).getVisibility());
		assertTrue(adapter.ringtone.isPlaying());
		// The default of true makes a missing key fail as well, so the flag must be stored as
		// false once the list shows.
		assertFalse(app.getSharedPreferences("LoginPref", 0).getBoolean("IsShowList", true));
	}

	@Test
	public void noBookingsHidesTheList() throws Exception {
		// The server's data without its bookings.
		Path data = Files.createTempFile("fleet", ".txt");
		// Copies the stub data without its booking and package rows, restarts the server on that
		// copy and points the app at the new base URL.
		Files.write(data, Files.readAllLines(Paths.get("stubs/server/fleet-data.txt")).stream()
				.filter(line -> !line.startsWith("booking|") && !line.startsWith("packrow|")).collect(Collectors.toList()));
		server.stop();
		server = FleetServer.start(0, 0, data);
		System.setProperty("ambameter.server", server.baseUrl());
		assertEquals(null, home());
		assertEquals(View.INVISIBLE, list.getVisibility());
	}

	@Test
	public void acceptOpensTheDriveToPickupScreenWithTheBookingsTariff() throws Exception {
		CustomerRequestAdapter adapter = home();
		// Four accepts run in one Home. Each start is consumed with getNextStartedActivity so that
		// the next pass waits for a new one.
		for (String id : new String[] {"1001", "1002", "1003", "1004"}) {
			row(adapter, id).findViewById(R.id.ib_accept).performClick();
			assertTrue(id, Phone.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(UserLocationActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("Accepted successfully", ShadowToast.getTextOfLatestToast());
			assertEquals("accepted", server.booking(id).get("status"));
			// "101" is the id of the signed-in driver, the same id the accept URL below is
			// compared against.
			assertEquals("101", server.booking(id).get("acceptedBy"));
			assertEquals(Long.parseLong(server.booking(id).get("tripId")),
					app.getSharedPreferences("tripInfo", 0).getLong("TripId", 0));
			Bundle extras = next.getExtras();
			assertEquals(id, extras.getString("BookingOID"));
			assertEquals(server.booking(id).get("CustomerName"), extras.getString("Username"));
			assertEquals(Double.parseDouble(server.booking(id).get("CustomerLat")), extras.getDouble("FromLat"), 0);
			// The tariff id follows the booking id, for example 1001 gives 1 and 1004 gives 4.
			assertEquals(Integer.parseInt(id) - 1000, extras.getInt("tariffId"));
			assertEquals(R.id.radioButton1, extras.getInt("checkbutton1"));
			assertTrue(extras.containsKey("avilEmptyKm"));
			switch (id) {
			case "1001":
				assertEquals(4.0, extras.getDouble("MinKm"), 0);
				assertEquals(50.0, extras.getDouble("StartFare"), 0);
				assertEquals(12.0, extras.getDouble("DayAddtFare"), 0);
				assertEquals(1.0, extras.getDouble("RideFare"), 0);
				break;
			case "1002":
				// The fares as PackageTariffActivity reads them, and the package rows the server sent.
				assertEquals(10.0, extras.getDouble("DayAddtFare"), 0);
				assertEquals(12.0, extras.getDouble("NightAddtFare"), 0);
				assertEquals(1.0, extras.getDouble("WaitFare"), 0);
				assertEquals(100.0, extras.getDouble("addtHour"), 0);
				assertEquals(800.0, extras.getDouble("packageFares"), 0);
				assertEquals(4, extras.getInt("packageHrs"));
				assertEquals("40", extras.getString("packageKm"));
				android.content.SharedPreferences pack = app.getSharedPreferences("PackageInfo", 0);
				assertEquals(1, pack.getInt("PackSize", 0));
				assertEquals("8 80 1500", pack.getString("PackHour0", "") + " " + pack.getString("PackKm0", "")
						+ " " + pack.getString("PackAmount0", ""));
				break;
			case "1003":
				// An empty batta is 0.
				assertEquals(0.0, extras.getDouble("DriverBatta", -1), 0);
				assertEquals(1500.0, extras.getDouble("OSUpDownFare"), 0);
				assertEquals(3.0, extras.getDouble("OutStationType"), 0);
				break;
			default:
				assertEquals(300.0, extras.getDouble("DriverBatta"), 0);
				assertEquals(2500.0, extras.getDouble("OSUpDownFare"), 0);
				assertEquals(4.0, extras.getDouble("OutStationType"), 0);
			}
		}
		// The last accept, booking 1004, overwrites CustomerNo, so only its number is left.
		assertEquals("9000000004", app.getSharedPreferences("CustomerDetailsPref", 0).getString("CustomerNo", ""));
	}

	@Test
	public void rejectSendsThePickedReasonAndHidesTheList() throws Exception {
		CustomerRequestAdapter adapter = home();
		View dialog = reject(row(adapter, "1001"));
		View yes = dialog.findViewById(R.id.tv_yes);
		// Tapping yes with no reason picked only shows a toast, and rad_2 then sends "Location is
		// far away".
		yes.performClick();
		assertEquals("Choose any one option", ShadowToast.getTextOfLatestToast());
		dialog.findViewById(R.id.rad_2).performClick();
		yes.performClick();
		assertTrue(Phone.runUntil(() -> "Rejected successfully".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertEquals("Location is far away", server.booking("1001").get("rejectReason"));
		assertEquals("101", server.booking("1001").get("rejectedBy"));
		// A rejection records the reason and the driver but leaves the booking open. It also hides
		// the list, stops the ringtone and removes the Reject fragment.
		assertEquals("open", server.booking("1001").get("status"));
		assertEquals(View.INVISIBLE, list.getVisibility());
		assertFalse(adapter.ringtone.isPlaying());
		assertEquals(null, home.getSupportFragmentManager().findFragmentByTag("Reject"));
	}

	@Test
	public void rejectWithItsOwnReasonSendsTheTypedText() throws Exception {
		CustomerRequestAdapter adapter = home();
		View dialog = reject(row(adapter, "1003"));
		dialog.findViewById(R.id.rad_5).performClick();
		dialog.findViewById(R.id.tv_yes).performClick();
		// The own-reason option refuses an empty text field.
		assertEquals("Enter the reason", ShadowToast.getTextOfLatestToast());
		((TextView) dialog.findViewById(R.id.otherEdit)).setText("Customer cancelled by phone");
		dialog.findViewById(R.id.tv_yes).performClick();
		// rejectedBy stays empty until the server records the reject.
		assertTrue(Phone.runUntil(() -> !server.booking("1003").get("rejectedBy").isEmpty(), 20000));
		assertEquals("Customer cancelled by phone", server.booking("1003").get("rejectReason"));
	}

	@Test
	public void aBookingAnotherDriverTookIsAlreadyAccepted() throws Exception {
		CustomerRequestAdapter adapter = home();
		View row = row(adapter, "1005");
		// priya's phone accepts the shared booking first.
		new URL(RouteUrlBuilder.buildAcceptUrl("1005", "356938035643817", "null", "null", "12.98", "80.21",
				"x", "1", "Velachery", "102", "9840022222", "TN 07 CD 5678", "Priya Raman", "202", "11", "tok102", "0"))
				.openStream().close();
		assertEquals("102", server.booking("1005").get("acceptedBy"));

		View dialog = reject(row);
		dialog.findViewById(R.id.rad_4).performClick();
		dialog.findViewById(R.id.tv_yes).performClick();
		// The reject reply and the accept reply differ by one space, "Already Accepted !" against
		// "Already Accepted!", so each is matched exactly.
		assertTrue(Phone.runUntil(() -> message().equals("Already Accepted !"), 20000));

		row.findViewById(R.id.ib_accept).performClick();
		assertTrue(Phone.runUntil(() -> message().equals("Already Accepted!"), 20000));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		// The list reloads without it.
		assertTrue(Phone.runUntil(() -> list.getAdapter() != adapter, 20000));
		assertFalse(((CustomerRequestAdapter) list.getAdapter()).bookingIds.contains("1005"));

		// Home goes on polling: the marker follows the stored position, a location goes out, a new booking shows.
		Phone.netPosition(13.0067, 80.2206);
		// Changes the customer name on booking 1003's map and offers it to driver 101 again; offer
		// returns the id under which it is listed.
		Map<String, String> booking = server.booking("1003");
		booking.put("CustomerName", "Vijay Anand");
		String offered = server.offer(booking, "101");
		// 15 s of looper time lets Home poll for both the stored position and the new booking.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertTrue(Phone.runUntil(() -> ((CustomerRequestAdapter) list.getAdapter()).bookingIds.contains(offered), 10000));
		LatLng marker = Phone.googleMap(home).getMarkers().get(0).getPosition();
		assertEquals("13.0067,80.2206", marker.latitude + "," + marker.longitude);
		Phone.startSendService();
		// The location packet must carry the stored latitude as the exact text "13.0067".
		assertTrue(Phone.fastUntil(() -> server.packets("02").stream().anyMatch(p -> p.field(3).equals("13.0067")), 30000));
	}

	@Test
	public void anAcceptWithNoReplyKeepsHomePolling() throws Exception {
		CustomerRequestAdapter adapter = home();
		// With the server stopped, the accept gets no reply. After the failure alert, Home must
		// still move its marker within 5 s of looper time.
		server.stop();
		row(adapter, "1001").findViewById(R.id.ib_accept).performClick();
		assertTrue(Phone.runUntil(() -> message().equals("Confirmation failed!.Try again."), 20000));
		Phone.netPosition(13.0067, 80.2206);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(13.0067, Phone.googleMap(home).getMarkers().get(0).getPosition().latitude, 0);
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns "" when no alert exists, so callers can call equals without a null check; a null
		// message becomes "null".
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}
}
