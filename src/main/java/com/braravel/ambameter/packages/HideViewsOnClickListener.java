/*
 * Click listener that hides six PackageTariffActivity layouts, including the menu, by setting each
 * to GONE. The views disappear and give up the space they held, and only a later setVisibility
 * call shows them again.
 */
package com.braravel.ambameter.packages;

import android.view.View;

class HideViewsOnClickListener implements View.OnClickListener {
    final PackageTariffActivity activity;

    HideViewsOnClickListener(PackageTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.allLayout.setVisibility(View.GONE);
        activity.fareLayout.setVisibility(View.GONE);
        activity.waitLayout.setVisibility(View.GONE);
        activity.distanceLayout.setVisibility(View.GONE);
        activity.durationLayout.setVisibility(View.GONE);
        activity.menuLayout.setVisibility(View.GONE);
    }
}
