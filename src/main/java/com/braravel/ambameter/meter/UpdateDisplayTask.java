/*
 * Copies the activity's fare, total fare, distance and duration strings into their views; distance
 * and duration each appear in two separate views.
 */
package com.braravel.ambameter.meter;

class UpdateDisplayTask implements Runnable {
    final MeterTariffActivity activity;

    UpdateDisplayTask(MeterTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.fareView.setText(activity.meterFare);
        activity.totalFareView.setText(activity.totalFareStr);
        // totalKmStr holds no unit, so both distance views append " km".
        activity.distanceView.setText(activity.totalKmStr + " km");
        activity.distanceMeterView.setText(activity.totalKmStr + " km");
        activity.durationView.setText(activity.duration);
        activity.minutesView.setText(activity.duration);
    }
}
