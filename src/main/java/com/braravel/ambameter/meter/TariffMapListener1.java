package com.braravel.ambameter.meter;

import org.osmdroid.views.MapView;

/**
 * Listener that returns false for every item.
 */
class TariffMapListener1 implements org.osmdroid.b.a.e {
    final MeterTariffActivity activity;

    TariffMapListener1(MeterTariffActivity activity) {
        this.activity = activity;
    }

    /**
     * Always returns false, whatever item and map are passed.
     */
    @Override
    public boolean a(org.osmdroid.b.a.d item, MapView mapView) {
        return false;
    }
}
