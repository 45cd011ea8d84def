/*
 * On any click, hides all six overlay panels (all, fare, wait, distance, duration and menu) by
 * setting them GONE. GONE also removes them from layout, so the surrounding views reflow into the
 * freed space.
 */
package com.braravel.ambameter.osupdown;

import android.view.View;

class OverlayClickListener implements View.OnClickListener {
    final OSUpDownActivity osActivity;

    OverlayClickListener(OSUpDownActivity osActivity) {
        this.osActivity = osActivity;
    }

    @Override
    public void onClick(View v) {
        osActivity.LL_All.setVisibility(View.GONE);
        osActivity.LL_Fare.setVisibility(View.GONE);
        osActivity.LL_Wait.setVisibility(View.GONE);
        osActivity.LL_Distance.setVisibility(View.GONE);
        osActivity.LL_Duration.setVisibility(View.GONE);
        osActivity.LL_Menu.setVisibility(View.GONE);
    }
}
