package com.braravel.ambameter.packages;

import com.braravel.ambameter.util.DateUtils;

class LocationPollTask implements Runnable {
    final PackageTariffActivity activity;

    LocationPollTask(PackageTariffActivity activity) {
        this.activity = activity;
    }

    /**
     * Re-posts itself every 5 seconds even after a failure. Exceptions from restoreTripState go to
     * sendErrorLog, with fromAddress and toAddress reused to hold the message and class name.
     */
    @Override
    public void run() {
        activity.bookingFrom = DateUtils.getDate();
        activity.bookingTo = DateUtils.getTime();
        try {
            activity.restoreTripState();
        } catch (Exception e) {
            activity.fromAddress = e.getMessage();
            activity.toAddress = PackageTariffActivity.class.getSimpleName();
            activity.tripSaver.sendErrorLog(activity.getApplicationContext(),
                    activity.deviceImei, activity.bookingFrom, activity.bookingTo,
                    activity.toAddress, activity.fromAddress);
        }
        activity.handler.postDelayed(this, 5000);
    }
}
