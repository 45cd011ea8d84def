/*
 * Writes the current duration text to its view on every run, then redraws the map only when the
 * map fragment's view is visible. This keeps hidden map work from running while the duration still
 * updates.
 */
package com.braravel.ambameter.meter;

import android.view.View;

class AutoVisibilityRefreshTask implements Runnable {
    final MeterTariffActivityAutoMatically autoActivity;

    AutoVisibilityRefreshTask(MeterTariffActivityAutoMatically autoActivity) {
        this.autoActivity = autoActivity;
    }

    @Override
    public void run() {
        autoActivity.tvDuration.setText(autoActivity.durationText);
        // The map view updates only while mapFragment.getView() reports VISIBLE.
        if (autoActivity.mapFragment.getView().getVisibility() == View.VISIBLE) {
            autoActivity.updateMapView();
        }
    }
}
