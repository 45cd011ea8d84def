/*
 * Prepares the tracked route for drawing. It copies activity.pointList, widens the activity's
 * lat/lng bounds to cover each copied point, lets filterVisiblePoints trim the copy, thins it to
 * about maxPoints, and posts a MarkerOverlayRunnable to the map view to draw the result.
 */
package com.braravel.ambameter;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import org.osmdroid.views.MapView;

class MarkerSamplingRunnable implements Runnable {

    final UserLocationActivity activity;
    private final int color;
    private final MapView mapView;
    private final Context context;

    MarkerSamplingRunnable(UserLocationActivity activity, MapView mapView,
                           Context context, int color) {
        this.activity = activity;
        this.mapView = mapView;
        this.context = context;
        this.color = color;
    }

    @Override
    public void run() {
        // Work on a copy of the tracked points
        ArrayList<org.osmdroid.util.GeoPoint> snapshot = new ArrayList<org.osmdroid.util.GeoPoint>(activity.pointList);
        for (org.osmdroid.util.GeoPoint point : snapshot) {
            int lat = point.getLatitudeE6();
            int lon = point.getLongitudeE6();
            // The bounds are never reset here, so across runs they only grow and still cover
            // earlier points.
            activity.maxLat = Math.max(lat, activity.maxLat);
            activity.minLat = Math.min(lat, activity.minLat);
            activity.maxLng = Math.max(lon, activity.maxLng);
            activity.minLng = Math.min(lon, activity.minLng);
        }
        // Points outside the visible box are dropped from the snapshot before thinning.
        UserLocationActivity.filterVisiblePoints(activity, mapView, snapshot);

        // Keep only every n-th point when there are too many
        if (snapshot.size() > activity.maxPoints) {
            // filterConstant is size / maxPoints rounded down, and the loop keeps every
            // filterConstant-th point. E.g. 250 points with maxPoints 100 gives 2, so the 2nd, 4th
            // … 250th are kept: 125 points, which can exceed maxPoints.
            int filterConstant = snapshot.size() / activity.maxPoints;
            Iterator<org.osmdroid.util.GeoPoint> it = snapshot.iterator();
            int count = 1;
            while (it.hasNext()) {
                it.next();
                if (count != filterConstant) {
                    it.remove();
                } else {
                    count = 0;
                }
                count++;
            }
        }

        snapshot.size();
        // The thinned copy is handed over, so later changes to pointList do not alter this draw.
        mapView.post(new MarkerOverlayRunnable(this, context, snapshot, color, mapView));
    }
}
