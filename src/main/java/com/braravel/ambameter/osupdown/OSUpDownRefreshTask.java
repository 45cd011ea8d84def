package com.braravel.ambameter.osupdown;

import com.braravel.ambameter.util.DateUtils;

class OSUpDownRefreshTask implements Runnable {
    final OSUpDownActivity osActivity;

    OSUpDownRefreshTask(OSUpDownActivity osActivity) {
        this.osActivity = osActivity;
    }

    /**
     * Stores the current date and time in the trip fields, then restores the trip state, and
     * reposts every 5000 ms.
     */
    @Override
    public void run() {
        osActivity.tripCompanyId = DateUtils.getDate();
        osActivity.tripVehicleId = DateUtils.getTime();
        try {
            osActivity.restoreTripState();
        } catch (Exception e) {
            // On failure, the message and the activity class name are written to the error log.
            osActivity.tripNote = e.getMessage();
            osActivity.tripCode = OSUpDownActivity.class.getSimpleName();
            osActivity.tripRecorder.saveErrorLog(
                    osActivity.getApplicationContext(), osActivity.deviceImeiNo,
                    osActivity.tripCompanyId, osActivity.tripVehicleId,
                    osActivity.tripCode, osActivity.tripNote);
        }
        // Reposts whether or not the restore threw.
        osActivity.refreshHandler.postDelayed(this, 5000L);
    }
}
