package com.braravel.ambameter;

import android.graphics.Point;

import org.osmdroid.a.c;

/**
 * Both overrides return constants: the event method always returns false.
 */
public class NullOverlay extends org.osmdroid.views.a.a_2 {

    @Override
    public boolean a(int pEventAction, int pAlphaChannelValue, Point pCurrentLocation, c pOsmdroidActiveMap) {
        return false;
    }

    @Override
    public int a() {
        return 0;
    }
}
