/*
 * Runs as an unbound service. onCreate sets up a GpsTracker, a LocationService, a
 * BatteryLevelReader and the GPSPref preferences, then posts a LocSaveUpdater to a Handler after 5
 * s. onDestroy removes that runnable and stops updates on both location sources.
 */
package com.braravel.ambameter;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import com.braravel.ambameter.support.GpsTracker;

public class LocSaveService extends Service {

	double longitude, latitude;
	int batteryLevel;
	double lastLatitude;
	double lastLongitude;

	com.braravel.ambameter.util.BatteryLevelReader batteryReader;
	com.braravel.ambameter.support.LocationService locationService;

	Handler handler;
	Runnable locationRunnable;

	GpsTracker locationTracker;
	private SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	private AlertDialog.Builder dialogBuilder;
	
	/**
	 * A new Handler is created on every call, and onDestroy cancels only the runnable on the
	 * current one, so this is called once, from onCreate.
	 */
	private void scheduleLocationUpdate() {
		handler = new Handler();
		locationRunnable = new LocSaveUpdater(this);
	    handler.postDelayed(locationRunnable, 5000);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		dialogBuilder = new AlertDialog.Builder(this);
		locationTracker = new GpsTracker(this, dialogBuilder);
		locationService = new com.braravel.ambameter.support.LocationService(this);
		// Mode 0 is MODE_PRIVATE.
		prefs = getSharedPreferences("GPSPref", 0);
		prefsEditor = prefs.edit();
		
		batteryReader = new com.braravel.ambameter.util.BatteryLevelReader(this);
		scheduleLocationUpdate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(locationRunnable);
		handler=null;
		locationService.stopUpdates();
		locationTracker.stopUpdates();
	}
	
}
