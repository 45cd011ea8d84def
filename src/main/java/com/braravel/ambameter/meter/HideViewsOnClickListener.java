/*
 * Hides the six layout panels of the given tariff activity whenever the view this listener is
 * attached to is clicked.
 */
package com.braravel.ambameter.meter;

import android.view.View;

class HideViewsOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // GONE, unlike INVISIBLE, also frees the space each panel took in the layout.
            activity.allLinearLayout.setVisibility(View.GONE);
            activity.fareLayout.setVisibility(View.GONE);
            activity.waitLayout.setVisibility(View.GONE);
            activity.distanceLayout.setVisibility(View.GONE);
            activity.timeLayout.setVisibility(View.GONE);
            activity.extraLayout.setVisibility(View.GONE);
        }

        HideViewsOnClickListener(MeterTariffActivity tariffActivity) {
            this.activity = tariffActivity;
        }

        private final MeterTariffActivity activity;
    }
