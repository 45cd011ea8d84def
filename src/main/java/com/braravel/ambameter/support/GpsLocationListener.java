package com.braravel.ambameter.support;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Listener that GpsTracker registers for GPS updates. The callbacks are empty: the tracker reads
 * the last known fix again on each poll.
 */
class GpsLocationListener implements LocationListener{

	final GpsTracker gpsTracker;
	 
	GpsLocationListener(GpsTracker gpsTracker){
		this.gpsTracker=gpsTracker;
	}

	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
