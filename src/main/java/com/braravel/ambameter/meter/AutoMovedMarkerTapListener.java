/*
 * Tap handler for the automatic meter activity's moved marker; it holds the activity but performs
 * nothing on a tap.
 */
package com.braravel.ambameter.meter;

import org.osmdroid.views.MapView;

class AutoMovedMarkerTapListener implements org.osmdroid.views.overlay.Marker.OnMarkerClickListener {
    final MeterTariffActivityAutoMatically autoActivity;

    AutoMovedMarkerTapListener(MeterTariffActivityAutoMatically autoActivity) {
        this.autoActivity = autoActivity;
    }

    @Override
    public boolean onMarkerClick(org.osmdroid.views.overlay.Marker item, MapView mapView) {
        // Returning false reports the tap as not handled by this listener.
        return false;
    }
}
