package com.braravel.ambameter;

class HomeToastCancelRunnableD implements Runnable {

    final HomeActivity activity;

    HomeToastCancelRunnableD(HomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Cancels whatever toast the activity holds now, which may be a newer one.
     */
    @Override
    public void run() {
        activity.toast.cancel();
    }
}
