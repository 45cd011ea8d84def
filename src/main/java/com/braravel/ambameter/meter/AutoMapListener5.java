package com.braravel.ambameter.meter;

import org.osmdroid.views.MapView;

/**
 * Listener that returns false for every item.
 */
class AutoMapListener5 implements org.osmdroid.b.a.e {
    final MeterTariffActivityAutoMatically autoActivity;

    AutoMapListener5(MeterTariffActivityAutoMatically autoActivity) {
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
