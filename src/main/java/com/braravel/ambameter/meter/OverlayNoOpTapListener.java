package com.braravel.ambameter.meter;

import org.osmdroid.views.MapView;

/**
 * Callback that always returns false and has no other effect.
 */
class OverlayNoOpTapListener implements org.osmdroid.b.a.e {

    OverlayNoOpTapListener(MeterTariffActivity meterTariffActivity) {

        activity = meterTariffActivity;
    }

    @Override
    public boolean a(org.osmdroid.b.a.d overlayItem, MapView mapView) {
        return false;
    }

    private final MeterTariffActivity activity;

}
