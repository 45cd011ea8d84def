/*
 * Sends every scroll and every zoom of the osmdroid map to
 * UserLocationActivity.startBackgroundTaskIfIdle, with the activity, its osmMap and blue as
 * arguments.
 */
package com.braravel.ambameter;

import android.graphics.Color;

import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;

class MapEventListener implements org.osmdroid.events.MapListener {

    final UserLocationActivity activity;

    MapEventListener(UserLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onScroll(ScrollEvent paramScrollEvent) {
        activity.startBackgroundTaskIfIdle(activity, activity.osmMap, Color.BLUE);
        // Returning false reports the event as not consumed by this listener; onZoom below does
        // the same.
        return false;
    }

    @Override
    public boolean onZoom(ZoomEvent paramZoomEvent) {
        activity.startBackgroundTaskIfIdle(activity, activity.osmMap, Color.BLUE);
        return false;
    }
}
