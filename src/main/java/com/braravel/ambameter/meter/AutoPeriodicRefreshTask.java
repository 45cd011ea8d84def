/*
 * Self-rescheduling loop on the activity's handler: each run stamps the current date and time,
 * refreshes map and location, and posts itself again five seconds later. An exception from the
 * refresh goes out as an error log with those stamps instead of ending the loop.
 */
package com.braravel.ambameter.meter;

import com.braravel.ambameter.util.DateUtils;

class AutoPeriodicRefreshTask implements Runnable {
    final MeterTariffActivityAutoMatically autoActivity;

    AutoPeriodicRefreshTask(MeterTariffActivityAutoMatically autoActivity) {
        this.autoActivity = autoActivity;
    }

    @Override
    public void run() {
        autoActivity.dateText = DateUtils.getDate();
        autoActivity.timeText = DateUtils.getTime();
        try {
            autoActivity.initMapAndLocation();
        } catch (Exception e) {
            autoActivity.errorMessage = e.getMessage();
            // The recorded source is MeterTariffActivity's simple name, not this activity's.
            autoActivity.errorSource = MeterTariffActivity.class.getSimpleName();
            autoActivity.tripDataSender.sendErrorLog(
                    autoActivity.getApplicationContext(), autoActivity.deviceImei,
                    autoActivity.dateText, autoActivity.timeText,
                    autoActivity.errorSource, autoActivity.errorMessage);
        }
        // Reposting sits outside the try block, so the loop continues even after a failed refresh.
        autoActivity.handler.postDelayed(this, 5000L);
    }
}
