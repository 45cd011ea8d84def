/*
 * Marker click listener that ignores both the tapped marker and the map, and always returns false.
 */
package com.braravel.ambameter;

import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.MapView;

class MarkerTapListener implements Marker.OnMarkerClickListener {

    final HomeActivity activity;

    MarkerTapListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMarkerClick(Marker paramOverlayItem, MapView paramMapView) {
        return false;
    }
}
