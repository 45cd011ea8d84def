package com.braravel.ambameter;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.widget.Toast;

/**
 * Periodic 5-second GPS polling runnable
 * Checks network + GPS state, sends device status, shows announcements, refreshes customers
 */
class GpsPollingRunnable implements Runnable {

    final HomeActivity activity;

    GpsPollingRunnable(HomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Uses the same decision order as the startup check. Every branch falls through to the 5000 ms
     * reschedule, so polling continues even without network or GPS.
     */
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

        activity.gpsStateAtStart = activity.locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (activity.activeNetwork == null) {

            // Without a network connection only the next poll is scheduled

        } else if (!activity.isGPSEnabled) {

            activity.toast = Toast.makeText(activity.getApplicationContext(),
                    "GPS is not enabled", Toast.LENGTH_SHORT);

            activity.toast.show();
            Handler handler = new Handler();
            handler.postDelayed(new GpsPollToastCancelRunnable(this), 100);

        } else if (activity.lastLocation == null) {

            activity.toast = Toast.makeText(activity.getApplicationContext(),
                    "Searching for GPS location", Toast.LENGTH_SHORT);

            activity.toast.show();

            Handler handler = new Handler();
            handler.postDelayed(new GpsPollSearchCancelRunnable(this), 100);

            // Runs on every poll while there is no fix. Registering the same listener again
            // replaces its earlier request instead of adding one.
            activity.locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 3000, 100, activity);
            if (activity.locationManager != null) {
                activity.lastLocation = activity.locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                {
                    activity.sendDeviceStatus();

                    // Clearing the text after showing it keeps the same announcement from
                    // reopening on the next poll.
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(activity.announcementText)) {
                        activity.showAnnouncementSheet();
                        activity.announcementText = "";
                    }

                    // Refresh the customer list on every third poll
                    if (activity.listRefreshCounter == 2) {
                        activity.refreshCustomerList();
                        activity.listRefreshCounter = 0;
                    } else {
                        activity.listRefreshCounter++;
                    }

                }

            }

        } else {

            {
                // Status is sent on every poll that has network, GPS and a fix.
                activity.sendDeviceStatus();

                if (!org.apache.commons.lang3.StringUtils.isEmpty(activity.announcementText)) {
                    activity.showAnnouncementSheet();
                    activity.announcementText = "";
                }

                // Shares listRefreshCounter with the no-fix branch, so the count runs across both.
                // With polls 5 s apart, the list refreshes about every 15 s.
                if (activity.listRefreshCounter == 2) {
                    activity.refreshCustomerList();
                    activity.listRefreshCounter = 0;
                } else {
                    activity.listRefreshCounter++;
                }
            }
        }

        // Always reposts, so stopping the loop needs removeCallbacks on this handler. Pending copies
        // (onCreate and onResume both post it) are dropped first, so only one loop runs.
        activity.handler.removeCallbacks(this);
        activity.handler.postDelayed(this, 5000);

    }
}
