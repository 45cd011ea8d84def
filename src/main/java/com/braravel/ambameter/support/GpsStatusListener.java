package com.braravel.ambameter.support;

import android.location.GpsStatus;
import android.widget.Toast;

class GpsStatusListener implements GpsStatus.Listener{

	final GpsTracker gpsTracker;
	 
	GpsStatusListener(GpsTracker gpsTracker){
		this.gpsTracker=gpsTracker;
	}
	
	@Override
	public void onGpsStatusChanged(int event) {
		// Writes false to IsGpsSearching when the GPS engine starts and true on the first fix;
		// other events are ignored.
		switch (event) {
		case GpsStatus.GPS_EVENT_STARTED:	
			Toast.makeText(gpsTracker.context, "Waiting for GPS...", Toast.LENGTH_SHORT).show();
			gpsTracker.gpsAlertEditor.putBoolean("IsGpsSearching", false);
			gpsTracker.gpsAlertEditor.commit();
			break;
			
		case GpsStatus.GPS_EVENT_FIRST_FIX:	
			gpsTracker.gpsAlertEditor.putBoolean("IsGpsSearching", true);
			gpsTracker.gpsAlertEditor.commit();
			break;
		}
	}
}
