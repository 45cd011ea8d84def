/*
 * Cancels whatever toast HomeActivity.toast holds; GpsPollingRunnable posts it 100 ms after its
 * GPS-off toast.
 */
package com.braravel.ambameter;

class GpsPollToastCancelRunnable implements Runnable {

    final GpsPollingRunnable parentRunnable;

    GpsPollToastCancelRunnable(GpsPollingRunnable parentRunnable) {
        this.parentRunnable = parentRunnable;
    }

    @Override
    public void run() {
        parentRunnable.activity.toast.cancel();
    }
}
