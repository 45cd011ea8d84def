package com.braravel.selfbooking;

/**
 * Runs on the UI thread; puts the address chosen on the page into the drop address of the screen
 * that opened the dialog, then closes the dialog.
 */
class DropAddressUpdater implements Runnable {

    final AddressSearchDialog dialog;
    private final String address;

    DropAddressUpdater(AddressSearchDialog dialog, String address) {
        this.dialog = dialog;
        this.address = address;
    }

    @Override
    public void run() {
        // ManualBooking reads its drop field when booking; SelfBooking sends dropAddress.
        if (dialog.manualBooking != null) {
            dialog.manualBooking.dropLocView.setText(address);
        } else {
            dialog.selfBooking.dropAddress = address;
        }
        dialog.dismiss();
    }
}
