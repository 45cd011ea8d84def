package com.braravel.ambameter.adapter;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Already Booked List Adapter Accept Button ClickListener
 *
 */
class AcceptClickListener implements OnClickListener {
    /**
     * Position is fixed when the listener is created, so the listener must be recreated whenever
     * rows shift.
     */
    final CustomerRequestAdapter host;
    private final int position;

    /**
     * Constructor to initialize the Adapter position and the booked list
     * adapter Reference
     *
     * @param host reference to the booked list adapter
     * @param position the list Item position
     */
    AcceptClickListener(CustomerRequestAdapter host, int position) {
        this.host = host;
        this.position = position;
    }

    @Override
    public void onClick(View v) {

        // Populate the bundle with the booking details
        Bundle bundle = host.buildBundle(position);

        host.activity.getSupportFragmentManager();
        // Polling is queued 5000 ms ahead and cancelled as soon as acceptRequest returns, so these
        // three lines must stay in this order.
        host.activity.handler.postDelayed(host.activity.refreshTask, 5000);
        host.acceptRequest(bundle, position);
        host.activity.handler.removeCallbacks(host.activity.refreshTask);
    }
}
