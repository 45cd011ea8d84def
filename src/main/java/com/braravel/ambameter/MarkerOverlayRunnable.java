/*
 * Runs on the map view's thread after MarkerSamplingRunnable has thinned the points. It draws the
 * thinned route, fits the view to the bounds the sampler widened, and redraws the map.
 */
package com.braravel.ambameter;

import android.content.Context;

import java.util.ArrayList;

import org.osmdroid.views.MapView;

class MarkerOverlayRunnable implements Runnable {

    final MarkerSamplingRunnable parentRunnable;
    private final Context context;
    private final ArrayList points;
    private final int color;
    private final MapView mapView;

    MarkerOverlayRunnable(MarkerSamplingRunnable parentRunnable,
                          Context context, ArrayList points, int color,
                          MapView mapView) {
        this.parentRunnable = parentRunnable;
        this.context = context;
        this.points = points;
        this.color = color;
        this.mapView = mapView;
    }

    /**
     * Each run replaces the previous mapOverlay in the overlay list with a new one.
     */
    @Override
    public void run() {
        mapView.getOverlays().remove(parentRunnable.activity.mapOverlay);
        parentRunnable.activity.mapOverlay = new org.osmdroid.views.overlay.Polyline(mapView);
        parentRunnable.activity.mapOverlay.setPoints(points);
        parentRunnable.activity.mapOverlay.setColor(color);
        parentRunnable.activity.mapOverlay.setWidth(5.0F);
        
        // Each span is the absolute max-minus-min extent times scaleFactor, cut to int. E.g.
        // latitudes 13056741 and 13051960 in E6 give 4781, and with scaleFactor 2 the span is
        // 9562.
        mapView.getController()
                .zoomToSpan(
                        (int) (Math
                                .abs(parentRunnable.activity.maxLat
                                        - parentRunnable.activity.minLat) * parentRunnable.activity.scaleFactor),
                        (int) (Math
                                .abs(parentRunnable.activity.maxLng
                                        - parentRunnable.activity.minLng) * parentRunnable.activity.scaleFactor));
        mapView.getOverlays().add(parentRunnable.activity.mapOverlay);
        // invalidate forces a redraw, so the replaced overlay appears at once.
        mapView.invalidate();
    }
}
