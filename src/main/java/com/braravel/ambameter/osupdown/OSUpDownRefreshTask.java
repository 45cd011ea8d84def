/*
 * Self-rescheduling five-second loop on the activity's handler: it stamps date and time, restores
 * trip state, and reports any exception through the recorder's error log using those stamps.
 */
package com.braravel.ambameter.osupdown;

import com.braravel.ambameter.util.DateUtils;

class OSUpDownRefreshTask implements Runnable {
    final OSUpDownActivity osActivity;

    OSUpDownRefreshTask(OSUpDownActivity osActivity) {
        this.osActivity = osActivity;
    }

    @Override
    public void run() {
        osActivity.TripDate = DateUtils.getDate();
        osActivity.TripTime = DateUtils.getTime();
        try {
            osActivity.restoreTripState();
        } catch (Exception e) {
            osActivity.errorMessage = e.getMessage();
            osActivity.errorSource = OSUpDownActivity.class.getSimpleName();
            osActivity.tripRecorder.sendErrorLog(
                    osActivity.getApplicationContext(), osActivity.DeviceImeiNo,
                    osActivity.TripDate, osActivity.TripTime,
                    osActivity.errorSource, osActivity.errorMessage);
        }
        // Reposting sits outside the try block, so a failed restore does not stop the loop.
        osActivity.mHandler.postDelayed(this, 5000L);
    }
}
