/*
 * Refreshes the activity, then posts itself again on the activity's handler, so one initial post
 * starts a repeating loop.
 */
package com.braravel.ambameter.dialog;

/**
 * Calls the activity's refresh every five seconds.
 */
class PeriodicRefresher implements Runnable {
    final TripHistoryActivity activity;

    PeriodicRefresher(TripHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refresh();

        // The loop keeps going until this callback is removed from activity.handler, because run
        // itself never stops it.
        activity.handler.postDelayed(this, 5000L);
    }
}
