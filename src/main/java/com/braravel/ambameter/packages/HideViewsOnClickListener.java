package com.braravel.ambameter.packages;

import android.view.View;

/**
 * Hides the same six layouts as the touch listener, but on clicks.
 */
class HideViewsOnClickListener implements View.OnClickListener {
    final PackageTariffActivity activity;

    HideViewsOnClickListener(PackageTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.allLayout.setVisibility(View.GONE);
        activity.layout2.setVisibility(View.GONE);
        activity.layout3.setVisibility(View.GONE);
        activity.layout4.setVisibility(View.GONE);
        activity.layout5.setVisibility(View.GONE);
        activity.layout6.setVisibility(View.GONE);
    }
}
