package com.braravel.ambameter.osupdown;

import org.osmdroid.views.MapView;

/**
 * Listener that returns false for every item.
 */
class OSUpDownMapListener3 implements org.osmdroid.b.a.e {
    final OSUpDownActivity osActivity;

    OSUpDownMapListener3(OSUpDownActivity osActivity) {
        this.osActivity = osActivity;
    }

    /**
     * Always returns false, whatever item and map are passed.
     */
    @Override
    public boolean a(org.osmdroid.b.a.d item, MapView mapView) {
        return false;
    }
}
