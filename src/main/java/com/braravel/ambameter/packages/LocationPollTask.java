package com.braravel.ambameter.packages;

import com.braravel.ambameter.util.DateUtils;

class LocationPollTask implements Runnable {
    final PackageTariffActivity activity;

    LocationPollTask(PackageTariffActivity activity) {
        this.activity = activity;
    }

    /**
     * Re-posts itself every 5 seconds even after a failure. Exceptions from restoreTripState go to
     * sendErrorLog, with the message in errorMessage and the class name in errorSource.
     */
    @Override
    public void run() {
        activity.tripDate = DateUtils.getDate();
        activity.tripTime = DateUtils.getTime();
        try {
            activity.restoreTripState();
        } catch (Exception e) {
            activity.errorMessage = e.getMessage();
            activity.errorSource = PackageTariffActivity.class.getSimpleName();
            activity.tripSaver.sendErrorLog(activity.getApplicationContext(),
                    activity.deviceImei, activity.tripDate, activity.tripTime,
                    activity.errorSource, activity.errorMessage);
        }
        activity.handler.postDelayed(this, 5000);
    }
}
