/*
 * Refreshes HomeActivity's connectivity, provider and last-fix fields, then picks one branch. With
 * no network it does nothing. With GPS off it flashes a toast. Otherwise it starts DataSendService
 * and LocSaveService, first registering the activity for GPS updates when there is no last fix.
 * Unlike GpsPollingRunnable, it never reposts itself, so each post runs once.
 */
package com.braravel.ambameter;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.widget.Toast;

/**
 * Checks network and GPS state and starts DataSendService and LocSaveService
 */
class GpsStartupRunnable implements Runnable {

    final HomeActivity activity;

    GpsStartupRunnable(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.connectivityManager = (ConnectivityManager) activity
                .getApplicationContext().getSystemService(
                        activity.CONNECTIVITY_SERVICE);

        activity.activeNetwork = activity.connectivityManager
                .getActiveNetworkInfo();
        activity.locationManager = (LocationManager) activity
                .getApplicationContext().getSystemService(
                        Context.LOCATION_SERVICE);

        activity.isGPSEnabled = activity.locationManager
                .isProviderEnabled(activity.locationManager.GPS_PROVIDER);
        activity.lastLocation = activity.locationManager
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // Reads the same GPS provider state already held in isGPSEnabled.
        activity.gpsStateAtStart = activity.locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Branch order matters: network comes first, then provider state, then the last fix. So a
        // device with no network and GPS off gets no toast and no services.
        if (activity.activeNetwork == null) {

            // Without a network connection nothing is started

        } else if (!activity.isGPSEnabled) {

            activity.toast = Toast.makeText(activity.getApplicationContext(),
                    "GPS is not enabled", Toast.LENGTH_SHORT);

            activity.toast.show();
            Handler handler = new Handler();
            // The toast is cancelled after 100 ms, so it only flashes. The cancel acts on whatever
            // toast activity.toast holds at that moment.
            handler.postDelayed(new GpsToastCancelRunnable(this), 100);

        } else if (activity.lastLocation == null) {

            activity.toast = Toast.makeText(activity.getApplicationContext(),
                    "Searching for GPS location", Toast.LENGTH_SHORT);

            activity.toast.show();

            Handler handler = new Handler();
            handler.postDelayed(new GpsSearchCancelRunnable(this), 100);

            // Registers the activity for GPS updates at most every 3000 ms and 100 m of movement,
            // so a fix can arrive later through its location callbacks.
            activity.locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 3000, 100, activity);
            if (activity.locationManager != null) {
                // The last fix is read again right after registering and may still be null; the
                // services start either way.
                activity.lastLocation = activity.locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                activity.dataSendIntent = new Intent(activity.getApplicationContext(),
                        DataSendService.class);
                activity.startService(activity.dataSendIntent);

                activity.locSaveIntent = new Intent(activity.getApplicationContext(),
                        LocSaveService.class);
                activity.startService(activity.locSaveIntent);

            }

        } else {

            // With a network, GPS on and a last fix present, both services start at once and no
            // update listener is registered here.
            activity.dataSendIntent = new Intent(activity.getApplicationContext(),
                    DataSendService.class);
            activity.startService(activity.dataSendIntent);

            activity.locSaveIntent = new Intent(activity.getApplicationContext(),
                    LocSaveService.class);
            activity.startService(activity.locSaveIntent);

        }

    }
}
