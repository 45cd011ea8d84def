/*
 * Click handler for the trip history screen: it starts HomeActivity from the application context
 * with one extra, then finishes the activity it holds.
 */
package com.braravel.ambameter.dialog;

import android.content.Intent;
import android.view.View;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.support.TimeFormatter;

/**
 * Opens the home screen and closes the trip history.
 */
class HomeClickListener implements View.OnClickListener {
    final TripHistoryActivity activity;

    HomeClickListener(TripHistoryActivity activity) {
        this.activity = activity;
    }

    /**
     * onClick 
     */
    @Override
    public void onClick(View view) {
        Intent home = new Intent(activity.getApplicationContext(),
                HomeActivity.class);
        // Sends TimeFormatter.TOTAL_FARE under the key "avilEmptyKm", the same extra that
        // TripEndDialog's OK button sends.
        home.putExtra("avilEmptyKm", TimeFormatter.TOTAL_FARE);
        activity.startActivity(home);
        activity.finish();

    }
}
