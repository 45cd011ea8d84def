/*
 * On any touch event, including every move and release, hides the same six overlay panels by
 * setting them GONE. The event is then consumed so nothing else on the view reacts to it.
 */
package com.braravel.ambameter.osupdown;

import android.view.MotionEvent;
import android.view.View;

class OverlayTouchListener implements View.OnTouchListener {
    final OSUpDownActivity osActivity;

    OverlayTouchListener(OSUpDownActivity osActivity) {
        this.osActivity = osActivity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        osActivity.LL_All.setVisibility(View.GONE);
        osActivity.LL_Fare.setVisibility(View.GONE);
        osActivity.LL_Wait.setVisibility(View.GONE);
        osActivity.LL_Distance.setVisibility(View.GONE);
        osActivity.LL_Duration.setVisibility(View.GONE);
        osActivity.LL_Menu.setVisibility(View.GONE);
        // Returning true consumes the touch, so the view's own touch handling, including any click
        // listener on it, does not run.
        return true;
    }
}
