package com.braravel.ambameter;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import org.osmdroid.views.MapView;

class MarkerSamplingRunnable implements Runnable {

    final UserLocationActivity activity;
    private final int zoom;
    private final MapView mapView;
    private final Context context;

    MarkerSamplingRunnable(UserLocationActivity activity, MapView mapView,
                           Context context, int zoom) {
        this.activity = activity;
        this.mapView = mapView;
        this.context = context;
        this.zoom = zoom;
    }

    /**
     * Works on a snapshot, so pointList can change while this runs. The stored bounds are never
     * reset, so they only widen across runs.
     */
    @Override
    public void run() {
        // Work on a copy of the tracked points
        ArrayList<org.osmdroid.f.g> snapshot = new ArrayList<org.osmdroid.f.g>(activity.pointList);
        for (org.osmdroid.f.g point : snapshot) {
            int lat = point.a();
            int lon = point.b();
            activity.maxLat = Math.max(lat, activity.maxLat);
            activity.minLat = Math.min(lat, activity.minLat);
            activity.maxLng = Math.max(lon, activity.maxLng);
            activity.minLng = Math.min(lon, activity.minLng);
        }
        // The centre is computed from the full snapshot, before thinning.
        activity.shiftMapCentre(mapView, snapshot);

        // Keep only every n-th point when there are too many
        if (snapshot.size() > activity.radiusMeters) {
            int filterConstant = snapshot.size() / activity.radiusMeters;
            Iterator<org.osmdroid.f.g> it = snapshot.iterator();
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
        // The overlay is built through mapView.post, not on this thread.
        mapView.post(new MarkerOverlayRunnable(this, context, snapshot, zoom, mapView));
    }
}
