/*
 * Robolectric tests for the manual booking form, run against a local FleetServer with a signed-in
 * driver. open() builds the form, optionally from saved state, and waits until the package list
 * and pickup address have loaded and the progress dialog has closed. The tests pick a tariff and
 * package, fill in the customer, set the drop through the address search page's JavaScript bridge,
 * then check field validation, the booking the server records and the return to home. The last
 * test checks that the stored position is sent while the form is open.
 */
package com.braravel.selfbooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableRow;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.Phone;
import com.braravel.ambameter.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class ManualBookingTest {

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

	/**
	 * The controller is kept so that a test can save the form's state and destroy it, then reopen
	 * it from that state.
	 */
	private ActivityController<ManualBooking> form;

	/**
	 * The form as Home's Start button opens it, or as the system restores it from its state, once
	 * the package list and pickup have loaded.
	 */
	private ManualBooking open(Bundle... state) throws Exception {
		form = Robolectric.buildActivity(ManualBooking.class, new Intent(app, ManualBooking.class));
		// With a state bundle the form is restored as after process death; without one it opens
		// fresh.
		ManualBooking activity = (state.length == 0 ? form.setup() : form.setup(state[0])).get();
		// This polls for up to 20 s, because the package labels and the geocoded pickup arrive
		// asynchronously behind the progress dialog.
		assertTrue(Phone.runUntil(() -> activity.packageLabels != null && activity.pickupLocation != null
				&& !activity.progressDialog.isShowing(), 20000));
		return activity;
	}

	@Test
	public void booksAPackageForTheTypedCustomerAndDropAndGoesHome() throws Exception {
		open().dropLocView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the driver leaves the app with the search open; the system destroys the form and
		// restores it, search included, on return
		Bundle state = new Bundle();
		// Saving state between stop and destroy captures the open address search, so that the
		// restored form must bring it back under the tag "Address".
		form.pause().stop().saveInstanceState(state).destroy();
		ManualBooking activity = open(state);
		assertEquals("Anna Nagar, Chennai, Tamil Nadu 600040, India", activity.pickupLocation);

		activity.findViewById(R.id.rad_package).performClick();
		TableRow row = (TableRow) activity.checkLayout.getChildAt(0);
		// The package radio buttons are laid out in table rows, and this first row holds both
		// packages the server offers.
		assertEquals(2, row.getChildCount());
		assertEquals("4H-40KM", ((RadioButton) row.getChildAt(0)).getText().toString());
		row.getChildAt(1).performClick();
		assertEquals("8H-80KM", ((RadioButton) row.getChildAt(1)).getText().toString());

		activity.usernameInput.setText("Kumar");
		activity.mobileInput.setText("9876543210");
		AddressSearchDialog search = (AddressSearchDialog) activity.getSupportFragmentManager().findFragmentByTag("Address");
		ShadowWebView page = shadowOf(search.webView);
		String url = page.getLastLoadedUrl();
		assertTrue(url.startsWith("file:///android_asset/"));
		InputStream asset = activity.getAssets().open(url.substring("file:///android_asset/".length()));
		// The loaded asset page must call Android.setAddress, the name under which the bridge is
		// registered.
		assertTrue(new String(asset.readAllBytes(), StandardCharsets.UTF_8).contains("Android.setAddress("));
		// the page's script calls the bridge on the WebView's own thread
		AddressJsBridge bridge = (AddressJsBridge) page.getJavascriptInterface("Android");
		// The bridge is called from a separate thread and the main looper is then idled, so the
		// drop text and the dialog's dismissal must be posted to the UI thread.
		Thread script = new Thread(() -> bridge.setAddress("Chennai Airport, Meenambakkam"));
		script.start();
		script.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Chennai Airport, Meenambakkam", activity.dropLocView.getText().toString());
		assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("Address"));

		activity.bookButton.performClick();
		// Booking replaces the progress dialog with a result dialog, so the test polls until the
		// latest dialog is a different one.
		assertTrue(Phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != activity.progressDialog, 20000));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Booked Successfully ! ", shadowOf(done).getMessage().toString());

		Map<String, String> trip = server.trips().get(server.trips().size() - 1);
		// A trip booked from this form is stored with Self "0"; the self-booking path stores "1".
		assertEquals("0", trip.get("Self"));
		Map<String, String> booking = server.booking(trip.get("BookingID"));
		assertEquals("Kumar", booking.get("CustomerName"));
		assertEquals("9876543210", booking.get("CustomerNo"));
		assertEquals("Anna Nagar, Chennai, Tamil Nadu 600040, India", booking.get("FromPlace"));
		assertEquals("Chennai Airport, Meenambakkam", booking.get("ToPlace"));
		assertEquals("2", booking.get("TariffType"));
		// The chosen second package gives 8 hours, and TariffType 2 is the package tariff.
		assertEquals("8", booking.get("Hours"));
		assertEquals("101", booking.get("acceptedBy"));

		done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// Home is opened with avilEmptyKm set to 0.0, and the form finishes.
		assertEquals(0.0, home.getDoubleExtra("avilEmptyKm", -1), 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void checksTheFieldsAndReportsABookingTheServerRefuses() throws Exception {
		// the server sends a second car type 2 package without its KMs
		server.stop();
		// The extra server line adds a car type 2 package with no KMs, which the form must drop,
		// leaving one label.
		server = Phone.serve(data -> data + "package|Cartype=2|PackageTypeOID=4|Hours=8\n");
		ManualBooking activity = open();
		activity.findViewById(R.id.car2).performClick();
		assertTrue(Phone.runUntil(() -> !activity.progressDialog.isShowing() && activity.packageLabels.size() == 1, 20000));
		activity.findViewById(R.id.rad_package).performClick();
		RadioButton only = (RadioButton) ((TableRow) activity.checkLayout.getChildAt(0)).getChildAt(0);
		assertEquals("4H-40KM", only.getText().toString());
		// The remaining button's id is 3, so the ids are not simply 0 or 1.
		assertEquals(3, only.getId());

		activity.bookButton.performClick();
		// The checks run in order: a chosen package first, then name, then mobile number, then its
		// length, and each refusal stops before any request is sent.
		assertEquals("Please Select a Package List", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.rad_outstation_drop).performClick();
		// Choosing the outstation drop hides the package table.
		assertEquals(View.GONE, activity.checkLayout.getVisibility());
		activity.bookButton.performClick();
		assertEquals("Enter Name !", ShadowToast.getTextOfLatestToast());
		activity.usernameInput.setText("Kumar");
		activity.bookButton.performClick();
		assertEquals("Enter MobileNumber !", ShadowToast.getTextOfLatestToast());
		activity.mobileInput.setText("98765");
		activity.bookButton.performClick();
		assertEquals("Invalid MobileNumber !", ShadowToast.getTextOfLatestToast());
		assertTrue(server.trips().isEmpty());

		// car type 2 has no outstation tariff on the server
		activity.mobileInput.setText("9876543210");
		activity.bookButton.performClick();
		// A server refusal closes the progress dialog, shows a failure dialog and records no trip.
		assertTrue(Phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != activity.progressDialog, 20000));
		assertEquals("Booking failed ! Try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(!activity.progressDialog.isShowing() && server.trips().isEmpty());
	}

	@Test
	public void sendsTheStoredPositionEverySecondTick() throws Exception {
		Robolectric.buildActivity(ManualBooking.class, new Intent(app, ManualBooking.class)).setup();
		assertEquals(0, Phone.queued("VehicleStatus"));
		// Advancing the main looper 5 s queues exactly one VehicleStatus send where none was
		// queued at start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, Phone.queued("VehicleStatus"));

		FleetServer.Packet sent = Phone.uplink(server, "02", 1).get(0);
		assertEquals(Phone.IMEI, sent.imei);
		// The packet carries the stored position as its decimal text, so 13.0850 becomes "13.085".
		assertEquals("13.085", sent.field(3));
		assertEquals("80.2101", sent.field(4));
	}
}
