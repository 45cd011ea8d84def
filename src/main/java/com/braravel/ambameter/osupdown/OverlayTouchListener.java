package com.braravel.ambameter.osupdown;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hides the fare, wait, distance, duration and menu rows, plus the outer layout, on any touch.
 */
class OverlayTouchListener implements View.OnTouchListener {
    final OSUpDownActivity osActivity;

    OverlayTouchListener(OSUpDownActivity osActivity) {
        this.osActivity = osActivity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        osActivity.allLayout.setVisibility(View.GONE);
        osActivity.fareRowLayout.setVisibility(View.GONE);
        osActivity.waitRowLayout.setVisibility(View.GONE);
        osActivity.distanceRowLayout.setVisibility(View.GONE);
        osActivity.durationRowLayout.setVisibility(View.GONE);
        osActivity.menuRowLayout.setVisibility(View.GONE);
        // Returning true consumes the touch, so the view gets no further handling of it.
        return true;
    }
}
