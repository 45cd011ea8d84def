/*
 * GNSS status callback that GpsTracker.getLastLocation registers; it writes IsGpsSearching in
 * GPSAlert, false when the engine starts and true once the first fix arrives.
 */
package com.braravel.ambameter.support;

import android.location.GnssStatus;
import android.widget.Toast;

class GpsStatusListener extends GnssStatus.Callback{

	final GpsTracker gpsTracker;
	 
	GpsStatusListener(GpsTracker gpsTracker){
		this.gpsTracker=gpsTracker;
	}
	
	@Override
	public void onStarted() {
			Toast.makeText(gpsTracker.context, "Waiting for GPS...", Toast.LENGTH_SHORT).show();
			gpsTracker.gpsAlertEditor.putBoolean("IsGpsSearching", false);
			// commit writes synchronously, so a reader of GPSAlert sees the new flag at once.
			gpsTracker.gpsAlertEditor.commit();
	}

	@Override
	public void onFirstFix(int ttffMillis) {
			gpsTracker.gpsAlertEditor.putBoolean("IsGpsSearching", true);
			gpsTracker.gpsAlertEditor.commit();
	}
}
