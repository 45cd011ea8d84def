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
        // Hides all six layouts on any touch. Returning false leaves the event unconsumed, so the
        // touched view still handles it.
        activity.allLayout.setVisibility(View.GONE);
        activity.layout2.setVisibility(View.GONE);
        activity.layout3.setVisibility(View.GONE);
        activity.layout4.setVisibility(View.GONE);
        activity.layout5.setVisibility(View.GONE);
        activity.layout6.setVisibility(View.GONE);
        return false;
    }
}
