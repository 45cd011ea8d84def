/*
 * Builds a fixed polyline from eleven hard-coded GeoPoints and adds it to UserLocationActivity's
 * osmdroid map as a blue, geodesic overlay of width 5. Earlier overlays are not removed, so each
 * run stacks another identical route onto the overlay list.
 */
package com.braravel.ambameter;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

class RouteDrawRunnable implements Runnable {

    final UserLocationActivity activity;

    RouteDrawRunnable(UserLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        org.osmdroid.views.overlay.Polyline route = new org.osmdroid.views.overlay.Polyline(activity.osmMap);
        route.setWidth(5.0F);
        List<org.osmdroid.util.GeoPoint> pts = new ArrayList<>();

        // Fixed route points
        pts.add(new org.osmdroid.util.GeoPoint(13.055227, 80.211401));
        pts.add(new org.osmdroid.util.GeoPoint(13.056699, 80.211418));
        pts.add(new org.osmdroid.util.GeoPoint(13.056741, 80.2116));
        pts.add(new org.osmdroid.util.GeoPoint(13.0551269, 80.211573));
        pts.add(new org.osmdroid.util.GeoPoint(13.054514, 80.21159));
        pts.add(new org.osmdroid.util.GeoPoint(13.0539179, 80.211749));
        pts.add(new org.osmdroid.util.GeoPoint(13.053232, 80.211928));
        pts.add(new org.osmdroid.util.GeoPoint(13.0519839, 80.212233));
        pts.add(new org.osmdroid.util.GeoPoint(13.0519749, 80.212732));
        pts.add(new org.osmdroid.util.GeoPoint(13.051961, 80.213593));
        pts.add(new org.osmdroid.util.GeoPoint(13.05196, 80.213666));

        route.setPoints(pts);
        route.setColor(Color.BLUE);
        route.setEnabled(true);
        // Geodesic mode draws each segment along the great-circle path between its two points
        // instead of a straight line on the map projection.
        route.setGeodesic(true);
        activity.osmMap.getOverlays().add(route);
    }
}
