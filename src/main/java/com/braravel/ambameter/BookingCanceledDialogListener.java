/*
 * Runs when OK is pressed on the booking-canceled alert. It opens HomeActivity in a new task with
 * TimeFormatter.TOTAL_FARE under "avilEmptyKm", then closes the tracking activity.
 */
package com.braravel.ambameter;

import android.content.DialogInterface;
import android.content.Intent;

import com.braravel.ambameter.support.TimeFormatter;

class BookingCanceledDialogListener implements DialogInterface.OnClickListener {

    final ConnectionCheckRunnable parentRunnable;

    BookingCanceledDialogListener(ConnectionCheckRunnable parentRunnable) {
        this.parentRunnable = parentRunnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int id) {
        Intent intent = new Intent(parentRunnable.activity, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("avilEmptyKm", TimeFormatter.TOTAL_FARE);
        parentRunnable.activity.startActivity(intent);
        // finish comes after startActivity, so UserLocationActivity is gone and back does not
        // return to it.
        parentRunnable.activity.finish();
    }
}
