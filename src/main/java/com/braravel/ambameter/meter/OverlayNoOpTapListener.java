/*
 * Osmdroid marker tap listener that ignores taps and passes them back unhandled.
 */
package com.braravel.ambameter.meter;

import org.osmdroid.views.MapView;

class OverlayNoOpTapListener implements org.osmdroid.views.overlay.Marker.OnMarkerClickListener {

    OverlayNoOpTapListener(MeterTariffActivity meterTariffActivity) {

        activity = meterTariffActivity;
    }

    @Override
    public boolean onMarkerClick(org.osmdroid.views.overlay.Marker overlayItem, MapView mapView) {
        // Returning false leaves the tap unconsumed, so osmdroid applies its own default
        // behaviour.
        return false;
    }

    private final MeterTariffActivity activity;

}
