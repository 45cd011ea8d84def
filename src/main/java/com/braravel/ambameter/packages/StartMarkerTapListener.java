/*
 * Marker tap listener that returns false, so osmdroid treats each tap as not consumed and keeps
 * offering it to other overlays.
 */
package com.braravel.ambameter.packages;

import org.osmdroid.views.MapView;

class StartMarkerTapListener implements org.osmdroid.views.overlay.Marker.OnMarkerClickListener {
    final PackageTariffActivity activity;

    StartMarkerTapListener(PackageTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMarkerClick(org.osmdroid.views.overlay.Marker event, MapView view) {
        return false;
    }
}
