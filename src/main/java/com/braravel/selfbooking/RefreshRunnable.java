/*
 * Calls sendLocationWhenGpsReady and then re-posts itself on the activity's handler, so it runs
 * again every 5000 ms until removed from that handler.
 */
package com.braravel.selfbooking;

class RefreshRunnable implements Runnable {

    final ManualBooking activity;

    RefreshRunnable(ManualBooking activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.sendLocationWhenGpsReady();
        activity.handler.postDelayed(this, 5000);
    }

}
