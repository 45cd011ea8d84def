/*
 * Touch listener that hides the same six PackageTariffActivity layouts as the click listener. It
 * does this on every touch event, so down, move and up each repeat it.
 */
package com.braravel.ambameter.packages;

import android.view.MotionEvent;
import android.view.View;

class HideViewsOnTouchListener implements View.OnTouchListener {
    final PackageTariffActivity activity;

    HideViewsOnTouchListener(PackageTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        activity.allLayout.setVisibility(View.GONE);
        activity.fareLayout.setVisibility(View.GONE);
        activity.waitLayout.setVisibility(View.GONE);
        activity.distanceLayout.setVisibility(View.GONE);
        activity.durationLayout.setVisibility(View.GONE);
        activity.menuLayout.setVisibility(View.GONE);
        // Returning false leaves the touch unconsumed, so the touched view's own handling still
        // receives the whole gesture.
        return false;
    }
}
