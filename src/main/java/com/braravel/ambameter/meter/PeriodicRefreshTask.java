package com.braravel.ambameter.meter;

import com.braravel.ambameter.util.DateUtils;

class PeriodicRefreshTask implements Runnable {

    PeriodicRefreshTask(MeterTariffActivity meterTariffActivity) {
        activity = meterTariffActivity;
    }

    /**
     * Runs every 5 seconds until the callbacks are removed from the handler. tripDate and
     * tripTime receive the current date and time for the error log.
     */
    @Override
    public void run() {

        this.activity.tripDate = DateUtils.getDate();
        this.activity.tripTime = DateUtils.getTime();
        try {
            this.activity.initLocationTracking();
        } catch (Exception exp) {
            // Report the error, then keep the task running
            this.activity.errorMessage = exp.getMessage();
            this.activity.errorSource = MeterTariffActivity.class.getSimpleName();
            this.activity.tripApi.sendErrorLog(this.activity.getApplicationContext(), this.activity.deviceImei, this.activity.tripDate,
                    this.activity.tripTime, this.activity.errorSource, this.activity.errorMessage);
        }
        // Re-posted even after a failure, so an exception in initLocationTracking is logged but
        // never stops the loop.
        this.activity.handler.postDelayed(this, 5000);
    }

    private final MeterTariffActivity activity;

}
