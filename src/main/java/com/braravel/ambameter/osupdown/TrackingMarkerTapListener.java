/*
 * Tap handler for the up-down activity's tracking marker; it holds the activity but takes no
 * action on a tap.
 */
package com.braravel.ambameter.osupdown;

import org.osmdroid.views.MapView;

class TrackingMarkerTapListener implements org.osmdroid.views.overlay.Marker.OnMarkerClickListener {
    final OSUpDownActivity osActivity;

    TrackingMarkerTapListener(OSUpDownActivity osActivity) {
        this.osActivity = osActivity;
    }

    @Override
    public boolean onMarkerClick(org.osmdroid.views.overlay.Marker item, MapView mapView) {
        // Returning false reports the tap as not handled by this listener.
        return false;
    }
}
