package com.braravel.ambameter.packages;

import org.osmdroid.views.MapView;

/**
 * Always returns false and changes no state or activity fields.
 */
class MapLongPressListener implements org.osmdroid.b.a.e {
    final PackageTariffActivity activity;

    MapLongPressListener(PackageTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean a(org.osmdroid.b.a.d event, MapView view) {
        return false;
    }
}
