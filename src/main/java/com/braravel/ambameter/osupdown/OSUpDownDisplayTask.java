/*
 * Copies the activity's distance, total fare and duration strings into their views, showing
 * distance and duration twice each. The fare is prefixed with the amountFormat string resource and
 * a space.
 */
package com.braravel.ambameter.osupdown;

import com.braravel.ambameter.R;

class OSUpDownDisplayTask implements Runnable {
    final OSUpDownActivity osActivity;

    OSUpDownDisplayTask(OSUpDownActivity osActivity) {
        this.osActivity = osActivity;
    }

    @Override
    public void run() {
        osActivity.tvDistance.setText(osActivity.TotalKmStr + " km");
        osActivity.tvTotalFare.setText(osActivity.getString(R.string.amountFormat) + " " + osActivity.TotalFareStr);
        osActivity.tvDistMeter.setText(osActivity.TotalKmStr + " km");
        osActivity.tvMinutes.setText(osActivity.Duration);
        osActivity.tvDuration.setText(osActivity.Duration);
    }
}
