/*
 * When run, cancels the toast held in HomeActivity.toast, whichever toast was stored there last.
 */
package com.braravel.ambameter;

class HomePanicToastCancelRunnable implements Runnable {

    final HomeActivity activity;

    HomePanicToastCancelRunnable(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.toast.cancel();
    }
}
