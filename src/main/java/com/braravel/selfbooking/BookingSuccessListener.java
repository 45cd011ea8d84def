/*
 * Dialog button handler for a successful booking: any button click sends the task's ManualBooking
 * back home through returnToHome.
 */
package com.braravel.selfbooking;

import android.content.DialogInterface;

 class BookingSuccessListener implements DialogInterface.OnClickListener {

    final BookingTask task;

    BookingSuccessListener(BookingTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.activity.returnToHome();
    }

}
