package com.braravel.ambameter.meter;

import org.osmdroid.views.MapView;

/**
 * Callback that always returns false and has no other effect.
 */
class MarkerNoOpTapListener implements org.osmdroid.b.a.e {

    MarkerNoOpTapListener(MeterTariffActivity meterTariff) {
        activity = meterTariff;
    }

    @Override
    public boolean a(org.osmdroid.b.a.d overlayItem,
                                        MapView mapView) {
        return false;
    }

    private final MeterTariffActivity activity;

}
