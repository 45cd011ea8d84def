/*
 * Tests the balance history screen against a FleetServer started per test. One test records a trip
 * through BookingService and waits for its packet to reach the server. It then opens the screen
 * from Home's balance button and checks each row's text, colour, date and divider, plus the total.
 * The other test signs in a driver with no movements and checks the empty state. amount() joins a
 * row's amount text with its first foreground colour as six hex digits.
 */
package com.braravel.ambameter.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

/** Balance history (issue 11): the driver's recharges and the deductions of his ended trips. */
@RunWith(RobolectricTestRunner.class)
public class BalanceHistoryActivityTest {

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

	/** The row's amount text and its colour. */
	private static String amount(ListView list, int position) {
		// Each call inflates a fresh row, since no view is passed for reuse.
		TextView text = list.getAdapter().getView(position, null, list).findViewById(R.id.text1);
		Spanned shown = (Spanned) text.getText();
		ForegroundColorSpan colour = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
		// Masking with 0xFFFFFF drops the alpha byte, so an opaque 0xFF407D31 prints as "
		// #407D31".
		return shown + String.format(" #%06X", colour.getForegroundColor() & 0xFFFFFF);
	}

	@Test
	public void listsRechargesAndTripDeductionsWithTheBalance() throws Exception {
		// ravi has two recharges on the server; a trip of 250 ended in the app deducts its share.
		Phone.signedIn(server, "ravi");
		new BookingService().saveTripDetails(app, 5001L, Phone.IMEI, "2025-3-14", "12:30:00", 1, "00:25", "7.5",
				"250.0", 13.08, 80.21, "1001", "0", "50.0", 0.0, 0.0, "11", "1.0", "201", "tok101", "21", 0.0);
		// The trip's "05" packet must reach the server once before the screen opens, so that the
		// deduction is there to list.
		assertEquals(1, Phone.uplink(server, "05", 1).size());

		// Home's balance button opens the screen.
		BalanceHistoryActivity balance = Phone.open(Phone.home().get().findViewById(R.id.ib_balance),
				BalanceHistoryActivity.class);
		ListView list = balance.findViewById(R.id.lv_balance_history);
		assertTrue(Phone.runUntil(() -> list.getAdapter() != null, 20000));
		// Three rows: the two recharges first, then the deduction of 25.00 from the 250.0 fare.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Recharged Amount : Rs. 2000.00 #407D31", amount(list, 0));
		assertEquals("Recharged Amount : Rs. 500.00 #407D31", amount(list, 1));
		assertEquals("Deducted Amount : Rs. 25.00 #E93F3F", amount(list, 2));
		assertEquals("Sun,05 Jan 2025, 10:30 AM", Phone.text(list.getAdapter().getView(0, null, list), R.id.text2));
		// Scrolled rows reuse their views: only the last row hides its divider.
		View top = list.getAdapter().getView(0, null, list), middle = list.getAdapter().getView(1, null, list);
		// The first row's view is reused for the last row, which must hide the divider, and reused
		// again for row 0, which must show it. getView therefore has to set the divider's
		// visibility in both directions.
		assertEquals(View.GONE, list.getAdapter().getView(2, top, list).findViewById(R.id.line).getVisibility());
		assertEquals(View.VISIBLE, middle.findViewById(R.id.line).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, top, list).findViewById(R.id.line).getVisibility());
		// The balance is 2000 + 500 − 25 = 2475.00.
		assertEquals("2475.00", Phone.text(balance, R.id.tv_balance));
		assertEquals(View.GONE, balance.findViewById(R.id.tv_no_records).getVisibility());
	}

	@Test
	public void noMovementsShowsNoRecords() throws Exception {
		Phone.signedIn(server, "priya");
		BalanceHistoryActivity balance = Robolectric.buildActivity(BalanceHistoryActivity.class).setup().get();
		View noRecords = balance.findViewById(R.id.tv_no_records);
		// With no movements, the no-records text shows while both the list and the balance panel
		// are gone.
		assertTrue(Phone.runUntil(() -> noRecords.getVisibility() == View.VISIBLE, 20000));
		assertEquals(View.GONE, balance.findViewById(R.id.lv_balance_history).getVisibility());
		assertEquals(View.GONE, balance.findViewById(R.id.ll_balance).getVisibility());
	}
}
