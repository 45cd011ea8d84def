/*
 * Cancels whatever toast is in HomeActivity.toast when it runs, so a delayed post cuts it short.
 */
package com.braravel.ambameter;

class HomeNetworkSearchToastCancelRunnable implements Runnable {

    final HomeActivity activity;

    HomeNetworkSearchToastCancelRunnable(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.toast.cancel();
    }
}
