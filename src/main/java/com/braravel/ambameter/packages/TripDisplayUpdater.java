/*
 * Copies the activity's totalFareStr and packageKmStr, with " km" appended, into the fare and
 * distance views, so it must run on the UI thread.
 */
package com.braravel.ambameter.packages;

class TripDisplayUpdater implements Runnable {
    final PackageTariffActivity activity;

    TripDisplayUpdater(PackageTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.tvTotalFare.setText(activity.totalFareStr);
        activity.tvDistance.setText(activity.packageKmStr + " km");
    }
}
