package com.braravel.ambameter.osupdown;

import com.braravel.ambameter.R;

class OSUpDownDisplayTask implements Runnable {
    final OSUpDownActivity osActivity;

    OSUpDownDisplayTask(OSUpDownActivity osActivity) {
        this.osActivity = osActivity;
    }

    /**
     * Writes the distance, fare and duration strings into both the summary views and the meter
     * views.
     */
    @Override
    public void run() {
        osActivity.distanceView.setText(osActivity.totalKmStr + " km");
        // The fare text gets the amountFormat string and a space in front.
        osActivity.totalFareView.setText(osActivity.getString(R.string.amountFormat) + " " + osActivity.totalFareStr);
        osActivity.meterDistanceView.setText(osActivity.totalKmStr + " km");
        osActivity.minutesView.setText(osActivity.duration);
        osActivity.meterDurationView.setText(osActivity.duration);
    }
}
