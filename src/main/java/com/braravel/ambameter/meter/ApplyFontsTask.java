/*
 * Loads two font assets and applies them to the automatic meter activity's text views when run, so
 * it has to run after those views exist. One font goes to the driver, vehicle, duration and title
 * labels; the second goes only to the fare figure.
 */
package com.braravel.ambameter.meter;

import android.graphics.Typeface;

class ApplyFontsTask implements Runnable {
    final MeterTariffActivityAutoMatically autoActivity;

    ApplyFontsTask(MeterTariffActivityAutoMatically autoActivity) {
        this.autoActivity = autoActivity;
    }

    @Override
    public void run() {
        Typeface meterFont = Typeface.createFromAsset(autoActivity.getAssets(), "MeterFont.ttf");
        autoActivity.tvDriverName.setTypeface(meterFont);
        autoActivity.tvVehicleNo.setTypeface(meterFont);
        autoActivity.tvDuration.setTypeface(meterFont);
        autoActivity.tvDurationTitle.setTypeface(meterFont);
        autoActivity.tvFareTitle.setTypeface(meterFont);

        Typeface digitalFont = Typeface.createFromAsset(autoActivity.getAssets(), "digital-7.ttf");
        autoActivity.tvFare.setTypeface(digitalFont);
    }
}
