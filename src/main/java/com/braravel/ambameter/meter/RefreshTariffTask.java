/*
 * Shows the activity's duration string, then asks it to refresh map state; it runs once per
 * posting and never reposts itself.
 */
package com.braravel.ambameter.meter;

class RefreshTariffTask implements Runnable {
    final MeterTariffActivity activity;

    RefreshTariffTask(MeterTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.durationView.setText(activity.duration);
        activity.refreshMapState();
    }
}
