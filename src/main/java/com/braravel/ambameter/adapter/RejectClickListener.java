package com.braravel.ambameter.adapter;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;

import com.braravel.ambameter.dialog.CancelReasonDialogFragment;

/**
 * Already Booked List Adapter Reject Button ClickListener
 *
 */
class RejectClickListener implements OnClickListener {
    final CustomerRequestAdapter host;
    /**
     * Position is fixed at creation, so a new listener is needed whenever rows shift.
     */
    private final int position;

    /**
     * Constructor to initialize the Adapter position and the booked list
     * adapter Reference
     *
     * @param host reference to the booked list adapter
     * @param position the list Item position
     */
    RejectClickListener(CustomerRequestAdapter host, int position) {
        this.host = host;
        this.position = position;
    }

    @Override
    public void onClick(View v) {

        FragmentManager manager = host.activity.getSupportFragmentManager();
        CancelReasonDialogFragment reasonDialog = new CancelReasonDialogFragment();
        reasonDialog.setCancelable(false);
        // The booking id is taken from this row's position, and the cast requires bookingIds to
        // hold Strings.
        reasonDialog.setTripDetails(host.activity, host,
                (String) host.bookingIds.get(position), host.driverOid);
        reasonDialog.show(manager, "Reject");
        // Polling is stopped once the reject dialog is shown, and nothing in this listener
        // restarts it.
        host.activity.handler.removeCallbacks(host.activity.refreshTask);
    }
}
