/*
 * Hides the tariff activity's six layout panels on each touch event that reaches the attached
 * view.
 */
package com.braravel.ambameter.meter;

import android.view.MotionEvent;
import android.view.View;

class HideViewsOnTouchListener implements android.view.View.OnTouchListener {

    HideViewsOnTouchListener(MeterTariffActivity meterTariff) {
        activity = meterTariff;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Every action, whether down, move or up, hides them, so they vanish as the finger lands.
        activity.allLinearLayout.setVisibility(View.GONE);
        activity.fareLayout.setVisibility(View.GONE);
        activity.waitLayout.setVisibility(View.GONE);
        activity.distanceLayout.setVisibility(View.GONE);
        activity.timeLayout.setVisibility(View.GONE);
        activity.extraLayout.setVisibility(View.GONE);

        // Returning true consumes the event, so the view's own click handling does not run.
        return true;
    }

    private final MeterTariffActivity activity;

}
