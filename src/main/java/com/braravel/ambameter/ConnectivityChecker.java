package com.braravel.ambameter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.braravel.ambameter.util.RouteUrlBuilder;
import com.braravel.ambameter.tasks.AppVersionTask;

/**
 * Polls connectivity every 5 seconds on MainActivity's handler and reposts itself whether or not a
 * network is found, until the splash finishes.
 */
class ConnectivityChecker implements Runnable {
    final MainActivity activity;

    ConnectivityChecker(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A closed splash (version dialog answered, or next screen started) checks no more.
        if (activity.isFinishing()) return;
        activity.connectivityManager = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        activity.networkInfo = activity.connectivityManager.getActiveNetworkInfo();
        if (activity.networkInfo == null) {
            Toast.makeText(activity.getApplicationContext(), "No Internet Connection",
                    Toast.LENGTH_SHORT).show();
        } else if (activity.matchCount == 0) {
            // While matchCount stays 0, each tick either starts another version check or shows the
            // Play services error dialog (request code 1) again. Offline ticks repeat the toast
            // instead.
            int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
            if (errorCode == ConnectionResult.SUCCESS) {
                String appUrl = new RouteUrlBuilder().buildAppVersionUrl("AMBATAXI");
                new AppVersionTask(activity).execute(appUrl);
            } else {
                GooglePlayServicesUtil.getErrorDialog(errorCode, activity, 1).show();
            }
        }

        //continuously check for Internet connectivity every 5 seconds

        activity.handler.postDelayed(this, 5000);
    }
}
