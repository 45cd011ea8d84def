package com.braravel.ambameter;

import org.osmdroid.b.a.d;
import org.osmdroid.views.MapView;

class MarkerTapListener implements org.osmdroid.b.a.e {

    final HomeActivity activity;

    MarkerTapListener(HomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Ignores every tap and returns false for each item.
     */
    @Override
    public boolean a(d paramOverlayItem, MapView paramMapView) {
        return false;
    }
}
