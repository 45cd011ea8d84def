/*
 * Runs on the activity's handler as a self-reposting loop. With no network it toasts and keeps
 * polling. When bookingOid equals statusText, ignoring case, it shows a non-cancelable alert and
 * ends the loop. Otherwise it calls trackDistance.
 */
package com.braravel.ambameter;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.widget.Toast;

/**
 * Polls connectivity every 5 seconds; checks if booking is cancelled
 */
class ConnectionCheckRunnable implements Runnable {

    final UserLocationActivity activity;

    ConnectionCheckRunnable(UserLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.connectivityManager = (ConnectivityManager) activity.getSystemService(activity.CONNECTIVITY_SERVICE);

        activity.networkInfo = activity.connectivityManager.getActiveNetworkInfo();

        if (activity.networkInfo == null) {

            Toast.makeText(activity.getApplicationContext(), "No Internet Connection",
                    Toast.LENGTH_SHORT).show();

        } else {
            if (activity.bookingOid.equalsIgnoreCase(activity.statusText)) {
                Thread.interrupted();
                AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
                builder1.setMessage("Booking Canceled")
                        .setCancelable(false)
                        .setPositiveButton("OK", new BookingCanceledDialogListener(this));
                AlertDialog alert11 = builder1.create();
                alert11.show();
                // Returning here skips the postDelayed below, so polling stops once the cancel
                // alert is shown.
                return;
            } else {
                activity.trackDistance();
            }
        }
        // Both the no-network branch and the trackDistance branch reach this line, so the loop
        // repeats every 5000 ms until a cancel is seen.
        activity.handler.postDelayed(this, 5000);
    }
}
