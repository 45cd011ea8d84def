package com.braravel.ambameter.dialog;

import android.app.Activity;
import android.content.Intent;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.support.TimeFormatter;

/**
 * Leaves the trip summary for the home screen: opens HomeActivity above the trip screens and
 * closes the activity that shows the dialog.
 */
class ReturnToHomeTask implements Runnable {
    final TripEndDialog dialog;

    ReturnToHomeTask(TripEndDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        Activity activity = dialog.getActivity();
        Intent home = new Intent(activity, HomeActivity.class);
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        home.putExtra("avilEmptyKm", TimeFormatter.TOTAL_FARE);
        activity.startActivity(home);
        activity.finish();
    }
}
