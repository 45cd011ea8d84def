package com.braravel.ambameter;

import android.graphics.Color;

import org.osmdroid.c.b;
import org.osmdroid.c.c;

class MapEventListener implements org.osmdroid.c.a_2 {

    final UserLocationActivity activity;

    MapEventListener(UserLocationActivity activity) {
        this.activity = activity;
    }

    /**
     * Scroll and zoom events both make the same startBackgroundTaskIfIdle call with Color.BLUE.
     */
    @Override
    public boolean a(b paramScrollEvent) {
        activity.startBackgroundTaskIfIdle(activity, activity.osmMap, Color.BLUE);
        return false;
    }

    @Override
    public boolean a(c paramZoomEvent) {
        activity.startBackgroundTaskIfIdle(activity, activity.osmMap, Color.BLUE);
        return false;
    }
}
