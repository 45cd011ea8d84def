package com.braravel.ambameter.osupdown;

import android.view.View;

class OverlayClickListener implements View.OnClickListener {
    final OSUpDownActivity osActivity;

    OverlayClickListener(OSUpDownActivity osActivity) {
        this.osActivity = osActivity;
    }

    /**
     * Hides the same six layouts as the touch listener, but on a click instead of a raw touch.
     */
    @Override
    public void onClick(View v) {
        osActivity.allLayout.setVisibility(View.GONE);
        osActivity.fareRowLayout.setVisibility(View.GONE);
        osActivity.waitRowLayout.setVisibility(View.GONE);
        osActivity.distanceRowLayout.setVisibility(View.GONE);
        osActivity.durationRowLayout.setVisibility(View.GONE);
        osActivity.menuRowLayout.setVisibility(View.GONE);
    }
}
