/*
 * Opens RegisterActivity through the sign-in screen's register link and fills in its fields. pick
 * works a DatePickerDialogFragment found by its "RegisterDate" tag. register clears the toast log
 * before each tap so it returns only that tap's toast, waiting on the real-time looper loop when
 * the server is asked. The first test checks the driver record that reaches the server, how picked
 * dates and the size choice are stored, and that the new driver can then sign in. The second walks
 * the validation toasts in the order the form checks them, then covers a registered IMEI and an
 * empty reply.
 */
package com.braravel.ambameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.braravel.ambameter.dialog.DatePickerDialogFragment;

import fleetserver.FleetServer;

/** Registration: from the sign-in screen's link, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	private FleetServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = Phone.serve();
		app = Phone.setUp(13.0827, 80.2707);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens sign-in, taps its register link and opens the screen it starts. */
	private RegisterActivity openFromSignIn() {
		LoginActivity login = LoginActivityTest.open(app);
		// Phone.open taps the link and builds the screen from the intent it started, checking that
		// its class is RegisterActivity.
		RegisterActivity form = Phone.open(login.findViewById(R.id.register), RegisterActivity.class);
		// Opening registration finishes the sign-in screen.
		assertTrue(login.isFinishing());
		return form;
	}

	private static void type(RegisterActivity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	/** Taps a date field, sets the picker of the dialog it opens and taps OK. */
	private static void pick(RegisterActivity form, int id, int year, int month, int day) {
		form.findViewById(id).performClick();
		// Idling commits the dialog fragment's transaction so that findFragmentByTag can find it.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialogFragment picker = (DatePickerDialogFragment) form.getSupportFragmentManager()
				.findFragmentByTag("RegisterDate");
		assertTrue(picker.getDialog().isShowing());
		((DatePicker) picker.getView().findViewById(R.id.dp_trip_date)).updateDate(year, month, day);
		picker.getView().findViewById(R.id.tv_ok).performClick();
		// Idling lets the OK click write the date and dismiss the picker before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps register and gives the toast it shows (after the server's reply, if it asks). */
	private static String register(RegisterActivity form) throws InterruptedException {
		// Without the reset, an earlier toast would end the wait at once and be returned.
		ShadowToast.reset();
		form.findViewById(R.id.register).performClick();
		// Local validation toasts appear right away; the 20 s are for the server's reply.
		assertTrue(Phone.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aNewDriverRegistersWithTheSizeAndDatesPickedAndCanThenSignIn() throws Exception {
		// An id unknown to the server data, so registration is accepted; the form prefills it as
		// the IMEI.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("222222222222222");
		RegisterActivity form = openFromSignIn();
		assertEquals("222222222222222", form.imeiField.getText().toString());
		type(form, R.id.username, "arun");
		type(form, R.id.password, "arun123");
		type(form, R.id.DriverName, "Arun Kumar");
		type(form, R.id.VehicleName, "TN 01 AB 1234");
		type(form, R.id.PhoneNumber, "9876543210");
		type(form, R.id.EmailID, "arun@mail.com");
		// Position 2 is the third entry; the server stores it as Cartype "3", the position plus
		// one.
		form.sizeSpinner.setSelection(2);
		pick(form, R.id.validfrom, 2025, 2, 5);
		pick(form, R.id.validto, 2026, 11, 31);
		pick(form, R.id.expiryDate, 2030, 0, 15);
		// Shown as day-month-year with one-based months: the picked 2025, 2, 5 shows as 5-3-2025,
		// and 2026, 11, 31 shows as 31-12-2026.
		assertEquals("5-3-2025", form.validFromView.getText().toString());
		assertEquals("31-12-2026", form.validToView.getText().toString());
		assertEquals("15-1-2030", form.expiryDateView.getText().toString());
		type(form, R.id.experience, "7");
		type(form, R.id.address, "12 Mount Road, Chennai");
		assertEquals("Registration Successfully.. Our Administration will call you shortly.", register(form));

		Map<String, String> driver = null;
		for (Map<String, String> each : server.drivers()) {
			if (each.get("imei").equals("222222222222222")) driver = each;
		}
		assertNotNull(driver);
		assertEquals("3", driver.get("Cartype"));
		// The server receives year-month-day without zero padding: 5 March 2025 becomes 2025-3-5.
		assertEquals("2025-3-5", driver.get("validFrom"));
		assertEquals("2030-1-15", driver.get("expiry"));
		assertEquals("12 Mount Road, Chennai", driver.get("address"));

		// Close returns to sign-in and finishes the form.
		LoginActivity login = Phone.open(form.findViewById(R.id.closebutton), LoginActivity.class);
		assertTrue(form.isFinishing());
		// The driver just registered can sign in at once with the same credentials.
		LoginActivityTest.signIn(login, "arun", "arun123");
		assertEquals(HomeActivity.class.getName(), Phone.nextActivity().getComponent().getClassName());
	}

	@Test
	public void eachMissingOrWrongFieldGivesItsToastInOrderAndARegisteredImeiIsRefused() throws Exception {
		RegisterActivity form = openFromSignIn();
		// Clears the IMEI prefilled from the phone so that its required check can be reached.
		form.imeiField.setText("");
		assertEquals("Username required!", register(form));
		type(form, R.id.username, "ravi2");
		assertEquals("Password required!", register(form));
		type(form, R.id.password, "pw");
		assertEquals("Driver Name required!", register(form));
		type(form, R.id.DriverName, "Ravi");
		assertEquals("Vehicle Name required!", register(form));
		type(form, R.id.VehicleName, "TN 02");
		assertEquals("Mobile Number required!", register(form));
		// Five digits are refused; the ten-digit number below passes this check.
		type(form, R.id.PhoneNumber, "98765");
		assertEquals("Invalid Mobile Number", register(form));
		type(form, R.id.PhoneNumber, "9876543210");
		assertEquals("ImeiNo required!", register(form));
		// Phone.IMEI is ravi's device, already in the server data, which sets up the refusal at
		// the end.
		type(form, R.id.ImeiNumber, Phone.IMEI);
		assertEquals("Email required!", register(form));
		// An address without a dot in its domain is refused.
		type(form, R.id.EmailID, "ravi@mail");
		assertEquals("Invalid email address", register(form));
		// Surrounding spaces do not fail validation; the form goes on to the next check.
		type(form, R.id.EmailID, " ravi@mail.com ");
		assertEquals("Insurance Valid From required!", register(form));
		pick(form, R.id.validfrom, 2025, 0, 1);
		assertEquals("Insurance Valid To required!", register(form));
		pick(form, R.id.validto, 2026, 0, 1);
		assertEquals("Expired Date required!", register(form));
		pick(form, R.id.expiryDate, 2027, 0, 1);
		assertEquals("Year of Experience required!", register(form));
		type(form, R.id.experience, "3");
		assertEquals("Address required!", register(form));
		type(form, R.id.address, "Anna Nagar");
		// The server holds 2 drivers both before and after the refused request, so it added none.
		assertEquals(2, server.drivers().size());
		assertEquals("Imei Number Already Registered", register(form));
		assertEquals(2, server.drivers().size());
		// Called directly with an empty reply, bypassing the server, to reach the failure toast.
		form.handleRegisterResponse("");
		assertEquals("Registration Failed.Try Again..", ShadowToast.getTextOfLatestToast());
	}
}
