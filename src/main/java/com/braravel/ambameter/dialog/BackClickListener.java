/*
 * Forwards a click on its view to the onBackClicked method of the TripHistoryActivity it was built
 * with.
 */
package com.braravel.ambameter.dialog;

import android.view.View;

class BackClickListener implements View.OnClickListener {

    final TripHistoryActivity activity;

    BackClickListener(TripHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackClicked();
    }
}
