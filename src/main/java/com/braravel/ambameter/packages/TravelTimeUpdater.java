/*
 * Runs on the UI thread after TravelTimerTask posts it, and copies the activity's current
 * tripDuration text into tvDuration.
 */
package com.braravel.ambameter.packages;

class TravelTimeUpdater implements Runnable {
    final TravelTimerTask timerTask;

    TravelTimeUpdater(TravelTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        timerTask.activity.tvDuration.setText(String.valueOf(timerTask.activity.tripDuration));
    }
}
