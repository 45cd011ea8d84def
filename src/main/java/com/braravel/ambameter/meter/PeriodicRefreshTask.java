package com.braravel.ambameter.meter;

import com.braravel.ambameter.util.DateUtils;

class PeriodicRefreshTask implements Runnable {

    PeriodicRefreshTask(MeterTariffActivity meterTariffActivity) {
        activity = meterTariffActivity;
    }

    /**
     * Runs every 5 seconds until the callbacks are removed from the handler. tripReference and
     * customerOid receive the current date and time for the error log.
     */
    @Override
    public void run() {

        this.activity.tripReference = DateUtils.getDate();
        this.activity.customerOid = DateUtils.getTime();
        try {
            this.activity.initLocationTracking();
        } catch (Exception exp) {
            // Report the error, then keep the task running
            this.activity.secondLabel = exp.getMessage();
            this.activity.firstLabel = MeterTariffActivity.class.getSimpleName();
            this.activity.tripApi.sendErrorLog(this.activity.getApplicationContext(), this.activity.deviceImei, this.activity.tripReference,
                    this.activity.customerOid, this.activity.firstLabel, this.activity.secondLabel);
        }
        // Re-posted even after a failure, so an exception in initLocationTracking is logged but
        // never stops the loop.
        this.activity.handler.postDelayed(this, 5000);
    }

    private final MeterTariffActivity activity;

}
