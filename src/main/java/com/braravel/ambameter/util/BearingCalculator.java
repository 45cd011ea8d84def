/*
 * Computes the initial compass bearing in degrees from one point to another.
 */
package com.braravel.ambameter.util;

public class BearingCalculator {
    /**
     * Inputs are in degrees and are converted to radians; the bearing comes back in degrees.
     */
    public static double calculateBearing(Double lat1, Double lng1, Double lat2, Double lng2) {
        double y, x;
        Double radlat1 = Math.toRadians(lat1);
        Double radlng1 = Math.toRadians(lng1);
        Double radlat2 = Math.toRadians(lat2);
        Double radlng2 = Math.toRadians(lng2);
        Double dlng = radlng2 - radlng1;
        y = Math.sin(dlng) * Math.cos(radlat2);
        x = Math.cos(radlat1) * Math.sin(radlat2) - Math.sin(radlat1) * Math.cos(radlat2) * Math.cos(dlng);
        // atan2 gives -180 to 180 degrees here; negatives gain 360, so the result lies in [0,
        // 360). Example: (0,0) to (0,1) gives y > 0 and x = 0, so 90; (0,0) to (0,-1) gives -90,
        // then 270.
        double bearing = 180 * Math.atan2( +y, x ) / Math.PI;

        if (bearing < 0) {
            bearing+=360;
        }

        return bearing;
    }
}
