package com.braravel.ambameter.dialog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.braravel.ambameter.R;
import com.braravel.ambameter.adapter.TripHistoryAdapter;
import com.braravel.ambameter.support.BookingService;
import com.braravel.ambameter.tasks.TripHistoryTask;
import com.braravel.ambameter.util.DateUtils;
import com.braravel.ambameter.util.RouteUrlBuilder;

import java.util.List;
import java.util.Locale;

/**
 * The driver's trip history, opened from the home screen with no extras. The driver's ids come
 * from LoginPref; TripHistoryTask loads the trips and calls showTripHistory or showNoRecords.
 */
public class TripHistoryActivity extends Activity
{
	Handler handler;
	PeriodicRefresher refresher;
	ListView historyList;
	TextView tripCountView, totalAmountView, noRecordsView, backView, homeView;
	SharedPreferences loginPrefs, gpsPrefs;
	String driverId, userId, tokenId, companyId, imei;
	BookingService bookingService;
	int gpsWaitCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.trip_history);

		historyList = (ListView)findViewById(R.id.lv_trip_history);
		tripCountView = (TextView)findViewById(R.id.tv_trip_count);
		totalAmountView = (TextView)findViewById(R.id.tv_total_amount);
		noRecordsView = (TextView)findViewById(R.id.tv_no_records);
		backView = (TextView)findViewById(R.id.tv_back);
		homeView = (TextView)findViewById(R.id.tv_home);

		loginPrefs = getSharedPreferences("LoginPref", MODE_PRIVATE);
		gpsPrefs = getSharedPreferences("GPSPref", MODE_PRIVATE);
		driverId = loginPrefs.getString("DriverOID", "");
		userId = loginPrefs.getString("UserOID", "");
		tokenId = loginPrefs.getString("TokenID", "");
		companyId = loginPrefs.getString("CompanyID", "");
		imei = gpsPrefs.getString("DeviceImeiNo", "");
		bookingService = new BookingService();

		backView.setOnClickListener(new BackClickListener(this));
		homeView.setOnClickListener(new HomeClickListener(this));

		handler = new Handler();
		refresher = new PeriodicRefresher(this);

		new TripHistoryTask(this).execute(RouteUrlBuilder.tripHistoryUrl(driverId, userId, tokenId));
	}

	/**
	 * Called every 5 s by PeriodicRefresher. The home screen's poll is stopped while this screen is
	 * in front, so the stored GPS position is sent from here on every second call that has one, as
	 * the booking screen does.
	 */
	void refresh()
	{
		double latitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
		double longitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
		if (latitude != 0) {
			if (gpsWaitCount == 1) {
				bookingService.sendLocationUpdate(getApplicationContext(), 0L, imei, latitude, longitude,
						DateUtils.getDate(), DateUtils.getTime(), 0.0, 0.0, gpsPrefs.getInt("BatteryStatus", 0), companyId);
				gpsWaitCount = 0;
			} else {
				gpsWaitCount++;
			}
		}
	}

	/** The home screen stays open under this one, so closing this screen is enough. */
	void onBackClicked()
	{
		finish();
	}

	/**
	 * One row per trip: the trip id, its duration, its date and time, its distance and its fare.
	 * The lists are handed to the adapter in the task's order; the booking ids are not shown.
	 */
	public void showTripHistory(List tripIds, List amounts, List distances, List durations, List bookingIds,
			String tripCount, double totalAmount, List dates)
	{
		if (tripIds.isEmpty()) {
			showNoRecords();
			return;
		}
		historyList.setAdapter(new TripHistoryAdapter(this, tripIds, amounts, distances, durations, bookingIds, dates));
		historyList.setVisibility(View.VISIBLE);
		noRecordsView.setVisibility(View.GONE);
		tripCountView.setText(tripCount);
		totalAmountView.setText("RS " + String.format(Locale.ENGLISH, "%.2f", totalAmount));
	}

	public void showNoRecords()
	{
		historyList.setVisibility(View.GONE);
		noRecordsView.setVisibility(View.VISIBLE);
		tripCountView.setText("0");
		totalAmountView.setText("RS 0.00");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		handler.postDelayed(refresher, 5000);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		handler.removeCallbacks(refresher);
	}
}
