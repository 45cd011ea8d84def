/*
 * Cancels the listener's HomeActivity.toast; HomeButtonClickListener posts it 100 ms after showing
 * its searching toast.
 */
package com.braravel.ambameter;

class HomeSearchToastCancelRunnable implements Runnable {

    final HomeButtonClickListener clickListener;

    HomeSearchToastCancelRunnable(HomeButtonClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        clickListener.activity.toast.cancel();
    }
}
