/*
 * Checks DataSendService end to end against a local FleetServer: BookingService writes packets
 * into the phone's queue tables, the service is started, and each case reads what the server
 * received and how many rows each table still holds. setUp signs in before anything else, because
 * the queued packets go to the address the sign-in gave. The push case fills the static fields
 * HomeActivity.announcementText and UserLocationActivity.statusText, so tearDown clears them for
 * later cases.
 */
package com.braravel.ambameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowDialog;

import com.braravel.ambameter.dialog.NotifyDialogActivity;
import com.braravel.ambameter.support.BookingService;

import fleetserver.FleetServer;

/** The TCP link: queued packets go to the address the sign-in gave; the server's pushes come back. */
@RunWith(RobolectricTestRunner.class)
public class DataSendServiceTest {

	private static final String DATE = "05/06/2025", TIME = "10:15:00";

	private FleetServer server;
	private Application app;
	private final BookingService booking = new BookingService();

	@Before
	public void setUp() throws Exception {
		server = Phone.serve();
		app = Phone.setUp(13.0827, 80.2707);
		Phone.signedIn(server, "ravi");
	}

	@After
	public void tearDown() {
		server.stop();
		HomeActivity.announcementText = null;
		UserLocationActivity.statusText = null;
	}

	@Test
	public void everyQueuedPacketReachesTheServerAndLeavesItsQueue() throws Exception {
		// saveSession queues the status row that the server sees with "LOGIN" in field 1;
		// sendLocationUpdate adds a second status row with 57 in field 9.
		booking.saveSession(app, Phone.IMEI, DATE, TIME, "11", "201", "tok101", "21");
		booking.sendLocationUpdate(app, 0L, Phone.IMEI, 13.08, 80.27, DATE, TIME, 12.5, 90.0, 57, "11");
		// Two trip rows go to the TaxiData queue: this one arrives as code "04", and the saved
		// trip details below arrive as "05" with booking 1001 in field 11.
		booking.sendTripDetails(app, 5001L, Phone.IMEI, 1.2, 0.0, DATE, TIME, 1, 13.08, 80.27, "101", "1001", "11",
				"201", "tok101", "21");
		booking.saveTripDetails(app, 5001L, Phone.IMEI, DATE, TIME, 1, "00:20", "7.1", "135.0", 13.09, 80.21, "1001",
				"2", "50", 2.0, 0.0, "11", "133.0", "201", "tok101", "21", 0.0);
		// Panic and error log rows each go to their own table, so all four tables in the final
		// check get rows.
		booking.sendPanicAlert(app, 5001L, Phone.IMEI, DATE, TIME, 13.08, 80.27, "11", "201", "tok101", "21");
		booking.sendErrorLog(app, Phone.IMEI, DATE, TIME, "HomeActivity", "boom, again");
		Phone.startSendService();

		// Six packets are expected, one for each queued row.
		assertTrue(Phone.runUntil(() -> server.packets().size() >= 6, 40000));
		List<String> codes = new ArrayList<>();
		for (FleetServer.Packet p : server.packets()) {
			codes.add(p.code);
			// Error log packets ("07") carry the IMEI in field 1; every other code carries it in
			// field 2.
			assertEquals(Phone.IMEI, p.code.equals("07") ? p.field(1) : p.field(2));
		}
		// One row of each queue a poll: panic, error log, trip, status; then the second trip and status rows.
		assertEquals(List.of("03", "07", "04", "01", "05", "02"), codes);
		assertEquals("LOGIN", server.packets("01").get(0).field(1));
		// The comma in "boom, again" arrives as a space, so the message stays one field.
		assertEquals("boom  again", server.packets("07").get(0).field(5));
		assertEquals("1001", server.packets("05").get(0).field(11));
		assertEquals("57", server.packets("02").get(0).field(9));
		// All four tables must be empty once the six packets have arrived.
		for (String table : new String[] {"VehicleStatus", "TaxiData", "PanicAlert", "ErrorLog"}) {
			assertEquals(table, 0, Phone.queued(table));
		}
	}

	@Test
	public void packetsWaitWhileTheServerIsDownAndGoOnceItIsBack() throws Exception {
		// The port is kept so that the restarted server listens where the app already connects.
		int port = server.tcpPort();
		server.stop();
		booking.saveSession(app, Phone.IMEI, DATE, TIME, "11", "201", "tok101", "21");
		Phone.startSendService();
		// The first connect is refused; the server comes back before the first poll.
		long started = SystemClock.uptimeMillis();
		// The condition ignores the server; this only lets about ten seconds of uptime pass while
		// every connect is refused.
		Phone.runUntil(() -> SystemClock.uptimeMillis() - started > 10000, 60000);
		server = FleetServer.start(0, port);
		// While the server was down, the LOGIN row stayed queued.
		assertEquals(1, Phone.queued("VehicleStatus"));

		// Once the server is back, the single row arrives exactly once and its queue empties.
		assertTrue(Phone.runUntil(() -> server.packets("01").size() == 1, 40000));
		assertEquals("LOGIN", server.packets("01").get(0).field(1));
		assertEquals(0, Phone.queued("VehicleStatus"));
	}

	@Test
	public void theServiceKeepsTheCpuAwakeUntilDestroyedAndThenPollsNoMore() throws Exception {
		// Only create runs, with no start command, yet the wake lock must already be held.
		ServiceController<DataSendService> service = Robolectric.buildService(DataSendService.class,
				new Intent(app, DataSendService.class)).create();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		service.destroy();
		assertFalse(lock.isHeld());
		// A start request for DataSendService is on record by the time the service has been
		// destroyed.
		assertEquals(DataSendService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		booking.sendErrorLog(app, Phone.IMEI, DATE, TIME, "test", "after destroy");
		// The condition is never true, so this only advances two seconds; no packet may leave and
		// the new error log row stays queued, which shows that no poll runs after destroy.
		Phone.fastUntil(() -> false, 2000);
		assertEquals(List.of(), server.packets());
		assertEquals(1, Phone.queued("ErrorLog"));
	}

	@Test
	public void pushesRaiseTheAlertTheAnnouncementAndTheCancellation() throws Exception {
		// This first error log opens the link, so the server has a connection to push on.
		booking.sendErrorLog(app, Phone.IMEI, DATE, TIME, "test", "first");
		Phone.startSendService();
		assertTrue(Phone.runUntil(() -> server.packets("07").size() == 1, 40000));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// Each push is read right after the app's next send.
		assertTrue(server.push(Phone.IMEI, "msg,1,Please call the office, gate 2"));
		booking.sendErrorLog(app, Phone.IMEI, DATE, TIME, "test", "second");
		assertTrue(Phone.runUntil(() -> shadowOf(notifications).size() == 1, 20000));
		Notification alert = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Driver Alert", String.valueOf(alert.extras.getCharSequence(Notification.EXTRA_TITLE_BIG)));
		assertEquals("Please call the office, gate 2", String.valueOf(alert.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
		// Tapping the notification opens NotifyDialogActivity with the text; its OK view finishes
		// it.
		alert.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(NotifyDialogActivity.class.getName(), tap.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(NotifyDialogActivity.class, tap).setup().get();
		assertEquals("Please call the office, gate 2", Phone.text(dialog, R.id.tv_msg));
		dialog.findViewById(R.id.tv_ok).performClick();
		assertTrue(dialog.isFinishing());

		// An "ann" push sets HomeActivity.announcementText, which Home shows in a dialog when it
		// opens.
		assertTrue(server.push(Phone.IMEI, "ann,Road closed near Guindy, use Mount Road"));
		booking.sendErrorLog(app, Phone.IMEI, DATE, TIME, "test", "third");
		assertTrue(Phone.runUntil(() -> HomeActivity.announcementText != null, 20000));
		Phone.home();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		TextView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.announcement);
		assertEquals("Road closed near Guindy, use Mount Road", sheet.getText().toString());

		// A "cnl" push with booking 1001 leaves that booking id in
		// UserLocationActivity.statusText.
		assertTrue(server.push(Phone.IMEI, "cnl,1001"));
		booking.sendErrorLog(app, Phone.IMEI, DATE, TIME, "test", "fourth");
		assertTrue(Phone.runUntil(() -> UserLocationActivity.statusText != null, 20000));
		assertEquals("1001", UserLocationActivity.statusText);
	}
}
