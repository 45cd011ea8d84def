/*
 * Handles the home screen's popup menu: trip history, logout, and starting or ending a break. Each
 * branch works directly on HomeActivity's fields, such as its preference editors, options menu,
 * start button, map marker and API client, so those must be set up before the menu can be used.
 * Break and Continue mirror each other: each hides its own item and shows the other, flips the
 * start button and the IsShowList flag, swaps the break image and marker icon, and then notifies
 * the server. Every item, known or not, is reported as handled.
 */
package com.braravel.ambameter;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.braravel.ambameter.dialog.TripHistoryActivity;

class HomeMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final HomeActivity activity;

    HomeMenuItemClickListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {


            // History only opens the trip history screen; unlike logout it does not finish the
            // home screen, so back returns to it.
            case R.id.menu_history:
                Intent i = new Intent(activity.getApplicationContext(), TripHistoryActivity.class);
                activity.startActivity(i);
                return true;
            // Logout takes one of three paths, chosen by network state and the last GPS fix. Each
            // path stops LocSaveService, resets the saved trip id to 1, clears all login
            // preferences, zeroes the saved GPS position and returns to the login screen.
            case R.id.Logout:

                // Network state and the last GPS fix are read fresh on every logout click and
                // stored on the activity before a path is chosen.
                activity.connectivityManager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                activity.activeNetwork = activity.connectivityManager.getActiveNetworkInfo();

                activity.locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

                activity.lastLocation = activity.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                // With no network the server call is skipped and only local state is reset.
                if (activity.activeNetwork == null) {

                    activity.stopService(new Intent(activity.getApplicationContext(), LocSaveService.class));
                    // The trip id is committed before the login preferences are cleared; clear()
                    // removes every key in them, IsShowList included.
                    activity.gpsEditor.putLong("RunningTripID", 1);
                    activity.gpsEditor.commit();
                    activity.loginEditor.clear();
                    activity.loginEditor.commit();

                    // Zero long bits decode to 0.0 through Double.longBitsToDouble, which matches
                    // how LocSaveUpdater stores coordinates as raw bits.
                    activity.gpsEditor.putLong("GPSLat", 0);
                    activity.gpsEditor.putLong("GPSLng", 0);
                    activity.gpsEditor.commit();

                    Intent logout = new Intent(activity.getApplicationContext(), LoginActivity.class);
                    activity.startActivity(logout);
                    //Close current activity
                    activity.finish();

                } else if (activity.lastLocation == null) {

                    // With a network but no GPS fix, the server is told about the logout.
                    activity.apiClient.logout(activity.getApplicationContext(), activity.imei, activity.currentDate, activity.currentTime, activity.companyId, activity.userId, activity.tokenId, activity.organizationId);
                    activity.stopService(new Intent(activity.getApplicationContext(), LocSaveService.class));

                    activity.gpsEditor.putLong("RunningTripID", 1);
                    activity.gpsEditor.commit();
                    activity.loginEditor.clear();
                    activity.loginEditor.commit();

                    activity.gpsEditor.putLong("GPSLat", 0);
                    activity.gpsEditor.putLong("GPSLng", 0);
                    activity.gpsEditor.commit();

                    Intent logout = new Intent(activity.getApplicationContext(), LoginActivity.class);
                    activity.startActivity(logout);

                    // Finishing removes the home screen, so back from the login screen does not
                    // return to it.
                    activity.finish();

                } else {

                    // The fix only selects this path; it is not passed to logout, which gets the
                    // same arguments as in the no-fix path.
                    activity.apiClient.logout(activity.getApplicationContext(), activity.imei, activity.currentDate, activity.currentTime, activity.companyId, activity.userId, activity.tokenId, activity.organizationId);

                    // Stops LocSaveService, which otherwise keeps writing location preferences
                    // every 5 seconds.
                    activity.locSaveIntent = new Intent(activity.getApplicationContext(), LocSaveService.class);

                    activity.stopService(activity.locSaveIntent);

                    activity.gpsEditor.putLong("RunningTripID", 1);
                    activity.gpsEditor.commit();

                    activity.loginEditor.clear();
                    activity.loginEditor.commit();

                    activity.gpsEditor.putLong("GPSLat", 0);
                    activity.gpsEditor.putLong("GPSLng", 0);
                    activity.gpsEditor.commit();
                    Intent logout = new Intent(activity.getApplicationContext(), LoginActivity.class);
                    activity.startActivity(logout);
                    //Close current activity
                    activity.finish();
                }
                return true;

            case R.id.breaks:
                // Break hides its own item and shows Continue, so after either click exactly one
                // of the two items is visible.
                activity.optionsMenu.findItem(R.id.Continue).setVisible(true);
                activity.optionsMenu.findItem(R.id.breaks).setVisible(false);
                // The start button is looked up again on each click and stays disabled for the
                // whole break.
                activity.startButton = ((ImageButton) activity.findViewById(R.id.Driver_Start));
                activity.startButton.setEnabled(false);
                // IsShowList is committed as false at once, before the server call.
                activity.loginEditor.putBoolean("IsShowList", false);
                activity.loginEditor.commit();

                activity.breakShopImage.setVisibility(View.VISIBLE);
                // The marker icon changes only for map type G and only once a marker exists; other
                // map types show the break image alone.
                if (activity.mapType.equals("G") && activity.driverMarker != null) {
                    activity.driverMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_break));
                }
                // All local changes are made before the server is told about the break.
                activity.apiClient.startBreak(activity.getApplicationContext(), activity.imei, activity.currentDate, activity.currentTime, activity.companyId, activity.userId, activity.tokenId, activity.organizationId);
                return true;

            case R.id.Continue:

                // Continue undoes each step of Break in the same order: item visibility, start
                // button, IsShowList true, break image and marker icon, then the server call.
                activity.optionsMenu.findItem(R.id.Continue).setVisible(false);
                activity.optionsMenu.findItem(R.id.breaks).setVisible(true);
                activity.startButton = ((ImageButton) activity.findViewById(R.id.Driver_Start));
                activity.startButton.setEnabled(true);
                activity.loginEditor.putBoolean("IsShowList", true);
                activity.loginEditor.commit();

                activity.breakShopImage.setVisibility(View.INVISIBLE);
                if (activity.mapType.equals("G") && activity.driverMarker != null) {
                    activity.driverMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.driver_marker));
                }
                activity.apiClient.endBreak(activity.getApplicationContext(), activity.imei, activity.currentDate, activity.currentTime, activity.companyId, activity.userId, activity.tokenId, activity.organizationId);
                return true;


            // Unknown ids also return true, so the click counts as handled and is not passed to
            // any other menu handler.
            default:
                return true;
        }
    }
}
