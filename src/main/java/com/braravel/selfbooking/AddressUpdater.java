/*
 * Runs on the UI thread and copies the loader's activity's pickupAddress into its pickupLocation.
 */
package com.braravel.selfbooking;

class AddressUpdater implements Runnable {

    final AddressLoader loader;

    AddressUpdater(AddressLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.activity.pickupLocation = loader.activity.pickupAddress;
    }
}
