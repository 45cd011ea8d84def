package com.braravel.ambameter;

import android.graphics.Point;

import org.osmdroid.api.IMapView;

/**
 * Both methods return constants: the event method always returns false.
 */
public class NullOverlay extends org.osmdroid.views.overlay.Overlay implements org.osmdroid.views.overlay.Overlay.Snappable {

    @Override
    public boolean onSnapToItem(int pEventAction, int pAlphaChannelValue, Point pCurrentLocation, IMapView pOsmdroidActiveMap) {
        return false;
    }

    public int size() {
        return 0;
    }
}
