package com.braravel.ambameter.packages;

import org.osmdroid.views.MapView;

/**
 * Always returns false and changes no state or activity fields.
 */
class MapTouchListener implements org.osmdroid.b.a.e {
    final PackageTariffActivity activity;

    MapTouchListener(PackageTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean a(org.osmdroid.b.a.d event, MapView view) {
        return false;
    }
}
