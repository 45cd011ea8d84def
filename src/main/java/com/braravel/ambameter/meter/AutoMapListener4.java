package com.braravel.ambameter.meter;

import org.osmdroid.views.MapView;

/**
 * Listener that returns false for every item.
 */
class AutoMapListener4 implements org.osmdroid.b.a.e {
    final MeterTariffActivityAutoMatically autoActivity;

    AutoMapListener4(MeterTariffActivityAutoMatically autoActivity) {
        this.autoActivity = autoActivity;
    }

    /**
     * Always returns false, whatever item and map are passed.
     */
    @Override
    public boolean a(org.osmdroid.b.a.d item, MapView mapView) {
        return false;
    }
}
