/*
 * Marker tap listener for the osmdroid map that takes no action and leaves each tap unhandled.
 */
package com.braravel.ambameter.meter;

import org.osmdroid.views.MapView;

class MarkerNoOpTapListener implements org.osmdroid.views.overlay.Marker.OnMarkerClickListener {

    MarkerNoOpTapListener(MeterTariffActivity meterTariff) {
        activity = meterTariff;
    }

    @Override
    public boolean onMarkerClick(org.osmdroid.views.overlay.Marker overlayItem,
                                        MapView mapView) {
        // Returning false reports the tap as unconsumed, so osmdroid continues with its default
        // marker handling.
        return false;
    }

    private final MeterTariffActivity activity;

}
