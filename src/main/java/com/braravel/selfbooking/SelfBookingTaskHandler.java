/*
 * Handler for SelfBookingTask that shows SelfBooking's progress on any message while the activity
 * is running and hides it once the activity is finishing.
 */
package com.braravel.selfbooking;

import android.os.Handler;
import android.os.Message;

class SelfBookingTaskHandler extends Handler {
    final SelfBookingTask task;

    SelfBookingTaskHandler(SelfBookingTask task) {
        this.task = task;
    }

    public void handleMessage(Message message) {
        if(!task.activity.isFinishing())
        {
        	task.activity.showProgress();
        }
        else
        {
        	task.activity.hideProgress();
        } 
    }
}
