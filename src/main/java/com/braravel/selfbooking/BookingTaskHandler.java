/*
 * Handler that hides the task's progress when a message arrives while the ManualBooking activity
 * is finishing, and otherwise does nothing.
 */
package com.braravel.selfbooking;

import android.os.Handler;
import android.os.Message;

class BookingTaskHandler extends Handler {
    final BookingTask task;

    BookingTaskHandler(BookingTask task) {
        this.task = task;
    }

    public void handleMessage(Message message) {
        if (this.task.activity.isFinishing()) {
            this.task.activity.hideProgress();
        }
    }
}
