/*
 * Copies the activity's latest fare, total fare, distance and duration strings into their views;
 * because it touches views, it must run on the UI thread.
 */
package com.braravel.ambameter.meter;

class AutoDisplayUpdateTask implements Runnable {
    final MeterTariffActivityAutoMatically autoActivity;

    AutoDisplayUpdateTask(MeterTariffActivityAutoMatically autoActivity) {
        this.autoActivity = autoActivity;
    }

    @Override
    public void run() {
        autoActivity.tvFare.setText(autoActivity.meterFare);
        autoActivity.tvTotalFare.setText(autoActivity.totalFareText);
        // The distance string carries no unit, so " km" is appended here.
        autoActivity.tvDistance.setText(autoActivity.totalDistanceText + " km");
        autoActivity.tvDuration.setText(autoActivity.durationText);
    }
}
