package com.braravel.selfbooking;

/**
 * Runs on the UI thread; sends the self booking with the geocoded address as pickup location.
 */
class SelfAddressUpdater implements Runnable {

    final SelfAddressLoader loader;

    SelfAddressUpdater(SelfAddressLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.activity.submitBooking(String.valueOf(loader.pickupAddress));
    }
}
