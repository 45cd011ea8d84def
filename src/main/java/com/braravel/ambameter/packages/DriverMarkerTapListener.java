/*
 * Marker tap listener that ignores every tap: it returns false, so osmdroid treats the tap as not
 * consumed and lets it reach other overlays.
 */
package com.braravel.ambameter.packages;

import org.osmdroid.views.MapView;

class DriverMarkerTapListener implements org.osmdroid.views.overlay.Marker.OnMarkerClickListener {
    final PackageTariffActivity activity;

    DriverMarkerTapListener(PackageTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMarkerClick(org.osmdroid.views.overlay.Marker event, MapView view) {
        return false;
    }
}
