/*
 * Cancels whatever toast HomeActivity.toast holds; GpsStartupRunnable posts it 100 ms after its
 * searching toast.
 */
package com.braravel.ambameter;

class GpsSearchCancelRunnable implements Runnable {

    final GpsStartupRunnable parentRunnable;

    GpsSearchCancelRunnable(GpsStartupRunnable parentRunnable) {
        this.parentRunnable = parentRunnable;
    }

    @Override
    public void run() {
        parentRunnable.activity.toast.cancel();
    }
}
