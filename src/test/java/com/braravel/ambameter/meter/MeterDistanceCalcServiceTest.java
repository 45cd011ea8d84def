package com.braravel.ambameter.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.braravel.ambameter.Phone;
import com.braravel.ambameter.support.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeterDistanceCalcServiceTest {

	private final SharedPreferences gps = RuntimeEnvironment.getApplication().getSharedPreferences("GPSPref", 0);
	private final SharedPreferences tariff = RuntimeEnvironment.getApplication().getSharedPreferences("TariffPref", 0);

	@Test
	public void countsMovesBetweenTheLimitsAndPricesTimeWaitAndKmBeyondTheMinimum() {
		gps.edit().putString("DeviceImeiNo", Phone.IMEI).putInt("BatteryStatus", 80)
				.putLong("GPSLat", Double.doubleToLongBits(13.0)).putLong("GPSLng", Double.doubleToLongBits(80.2)).commit();
		// The tariff of booking 1001 as MeterTariffActivity stores it: start 50, 12 a km beyond 4 km,
		// 1 a waiting unit, 1 a minute.
		tariff.edit().putLong("StartFare", Double.doubleToLongBits(50)).putLong("DayAddtFare", Double.doubleToLongBits(12))
				.putLong("NightAddtFare", Double.doubleToLongBits(18)).putLong("WaitFare", Double.doubleToLongBits(1))
				.putLong("MinKm", Double.doubleToLongBits(4)).putLong("RideFare", Double.doubleToLongBits(1))
				.putLong("RunningTripID", 5001).commit();
		Robolectric.buildService(MeterDistanceCalcService.class).create();

		// Four steps of 0.0081 degrees north (0.90 km each, +0.02 at each newly rounded km): still
		// under the 4 km minimum, so the fare is the start fare.
		for (int step = 1; step <= 4; step++) Phone.drive(80.2, 13.0 + step * 0.0081);
		assertEquals("3.7", tariff.getString("TotalKmStr", ""));
		assertEquals("Rs. 50.0", tariff.getString("TotalFareStr", ""));

		Phone.drive(80.2, 13.0405); // 4.61 km: 0.61 km beyond the minimum at 12
		Phone.drive(80.2, 13.0605); // a 2.2 km jump is not counted
		Phone.drive(80.2, 13.06055); // 5.6 m is standing still
		Phone.drive(80.2, 13.06062); // 13.4 m from the last counted point (not from the last reading) counts
		assertEquals("Rs. 57.4", tariff.getString("TotalFareStr", ""));
		for (int tick = 0; tick < 9; tick++) Phone.drive(80.2, 13.06062); // the 12th tick is a minute, the 11th idle reading a wait unit

		assertEquals("4.6", tariff.getString("TotalKmStr", ""));
		assertEquals("00:01", tariff.getString("Duration", ""));
		assertEquals("00:01", tariff.getString("WaitingTime", ""));
		assertEquals("Rs. 51.0", tariff.getString("MeterFare", ""));
		assertEquals(1.0, Double.longBitsToDouble(tariff.getLong("TotalWaitFare", 0)), 1e-9);
		assertEquals(1.0, Double.longBitsToDouble(tariff.getLong("TotalRideFareStr", 0)), 1e-9);
		assertEquals("Rs. 59.4", tariff.getString("TotalFareStr", ""));
		assertEquals(59.4476, Double.longBitsToDouble(tariff.getLong("TotalFare", 0)), 1e-3);

		// Every second reading is queued as a location packet for DataSendService.
		List<String> rows = new ArrayList<>();
		Cursor cursor = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT VehicleStatusValues FROM VehicleStatus", null);
		while (cursor.moveToNext()) rows.add(cursor.getString(0));
		cursor.close();
		assertEquals(9, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("##02,5001," + Phone.IMEI + ",13\\.0081,80\\.2,[^,]+,[^,]+,0\\.0,0\\.0,80,"));
		assertTrue(rows.get(8), rows.get(8).startsWith("##02,5001," + Phone.IMEI + ",13.06062,80.2,"));
	}
}
