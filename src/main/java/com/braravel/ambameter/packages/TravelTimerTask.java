/*
 * Timer callback that adds one to the activity's duration, formats it, and commits it as
 * TravelledHourinSec, the key the fare service reads for hourly charges. It then posts
 * TravelTimeUpdater so that tvDuration changes on the UI thread.
 */
package com.braravel.ambameter.packages;

import java.util.TimerTask;

class TravelTimerTask extends TimerTask {
    final PackageTariffActivity activity;

    TravelTimerTask(PackageTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.duration = activity.duration + 1;
        activity.tripDuration = activity.fareCalculator.formatDuration(activity.duration);
        activity.tariffEditor.putLong("TravelledHourinSec", activity.duration);
        activity.tariffEditor.commit();
        activity.tvDuration.post(new TravelTimeUpdater(this));
    }
}
