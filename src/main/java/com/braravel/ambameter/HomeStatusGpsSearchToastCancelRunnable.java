/*
 * Cancels the toast held in HomeActivity.toast at run time, for posting a delay after a toast
 * appears.
 */
package com.braravel.ambameter;

class HomeStatusGpsSearchToastCancelRunnable implements Runnable {

    final HomeActivity activity;

    HomeStatusGpsSearchToastCancelRunnable(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.toast.cancel();
    }
}
