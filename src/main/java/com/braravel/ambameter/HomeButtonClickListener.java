/*
 * Re-reads connectivity, the last GPS fix and the provider state on each click of the start
 * button. With no network it toasts. With no fix it opens the location settings screen when the
 * provider is off, or flashes a searching toast when it is on. With both present it opens
 * SelfBooking when assignBooking is "1", or ManualBooking otherwise. It passes availableKm and the
 * button's view id, then finishes HomeActivity.
 */
package com.braravel.ambameter;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.braravel.selfbooking.ManualBooking;
import com.braravel.selfbooking.SelfBooking;

/**
 * Home button click handler
 * Pre-checks network & GPS state, then routes to ManualBooking or SelfBooking
 */
class HomeButtonClickListener implements View.OnClickListener {

    final HomeActivity activity;

    HomeButtonClickListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.connectivityManager = (ConnectivityManager) activity
                .getApplicationContext().getSystemService(activity.CONNECTIVITY_SERVICE);

        activity.activeNetwork = activity.connectivityManager
                .getActiveNetworkInfo();

        activity.locationManager = (LocationManager) activity
                .getApplicationContext().getSystemService(
                        Context.LOCATION_SERVICE);
        activity.lastLocation = activity.locationManager
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        boolean gpsEnabled = activity.locationManager
                .isProviderEnabled(activity.locationManager.GPS_PROVIDER);

        // Network is checked before the fix, so with no connection the GPS state is never acted
        // on.
        if (activity.activeNetwork == null) {

            Toast.makeText(activity.getApplicationContext(),
                    "No Internet Connection", Toast.LENGTH_SHORT).show();

        } else if (activity.lastLocation == null) {

            // A missing fix with the provider off sends the user to the system location settings
            // instead of waiting for a fix.
            if(!gpsEnabled){
                Intent callGPSSettingIntent = new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(callGPSSettingIntent);

            }else{
                activity.toast = Toast.makeText(activity.getApplicationContext(),
                        "Searching for GPS location",
                        Toast.LENGTH_SHORT);

                activity.toast.show();

                Handler handler2 = new Handler();
                // HomeSearchToastCancelRunnable cancels the toast 100 ms later through this
                // listener's activity, making it a brief flash.
                handler2.postDelayed(new HomeSearchToastCancelRunnable(this),
                        100);
            }

        }else {

            // assignBooking must be non-null here; any value other than "1", including an empty
            // string, routes to ManualBooking.
            if (activity.assignBooking.equals("1")) {
                activity.startButton = (ImageButton) activity.findViewById(R.id.Driver_Start);

                Intent selfBookingIntent = new Intent(
                        activity.getApplicationContext(), SelfBooking.class);
                // availableKm goes into the shared intentExtras bundle under "avilEmptyKm".
                // putExtras then copies that whole bundle, with anything else it already holds,
                // into the intent.
                activity.intentExtras.putDouble("avilEmptyKm", activity.availableKm);

                // "DriverID" carries the resource id of the Driver_Start view, not a value read
                // from any other field.
                selfBookingIntent.putExtra("DriverID", activity.startButton.getId());

                selfBookingIntent.putExtras(activity.intentExtras);
                activity.startActivity(selfBookingIntent);
                // Finishing removes HomeActivity, so back from the booking screen does not return
                // here.
                activity.finish();
            } else {

                activity.startButton = (ImageButton) activity.findViewById(R.id.Driver_Start);
                Intent manualBookingIntent = new Intent(activity.getApplicationContext(),
                        ManualBooking.class);

                activity.intentExtras.putDouble("avilEmptyKm", activity.availableKm);

                manualBookingIntent.putExtra("DriverID", activity.startButton.getId());
                manualBookingIntent.putExtras(activity.intentExtras);
                activity.startActivity(manualBookingIntent);
                activity.finish();
            }
        }
    }
}
