/*
 * Dialog button handler that leaves SelfBooking for HomeActivity. It passes
 * TimeFormatter.TOTAL_FARE as the "avilEmptyKm" extra.
 */
package com.braravel.selfbooking;

import android.content.DialogInterface;
import android.content.Intent;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.support.TimeFormatter;

 class HomeNavigationListener implements DialogInterface.OnClickListener {

    final SelfBooking activity;

    HomeNavigationListener(SelfBooking activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("avilEmptyKm", TimeFormatter.TOTAL_FARE);
        activity.startActivity(intent);
        // finish runs after startActivity, so SelfBooking closes once HomeActivity has been
        // requested.
        activity.finish();
    }
}
