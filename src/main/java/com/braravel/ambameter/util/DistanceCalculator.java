/*
 * Computes the great-circle distance between two points given in degrees, using the haversine
 * formula with the radius below.
 */
package com.braravel.ambameter.util;

/**
 * Displacement Calculator
 * 
 */
public class DistanceCalculator {
	public static double calculateDistance(Double lat1, Double long1,
			Double lat2, Double long2) {
		Double distance = Double.valueOf(Double.MIN_VALUE);

		Double earthRadius = Double.valueOf(6376.5D);

		// Multiplying by 0.0174532925... converts degrees to radians; null arguments fail when
		// unboxed.
		Double dLat = Double.valueOf(lat2.doubleValue() * 0.017453292519943295D
				- lat1.doubleValue() * 0.017453292519943295D);
		Double dLong = Double.valueOf(long2.doubleValue()
				* 0.017453292519943295D - long1.doubleValue()
				* 0.017453292519943295D);

		double a = Math.pow(Math.sin(dLat.doubleValue() / 2.0D), 2.0D)
				+ Math.cos(lat1.doubleValue() * 0.017453292519943295D)
				* Math.cos(lat2.doubleValue() * 0.017453292519943295D)
				* Math.pow(Math.sin(dLong.doubleValue() / 2.0D), 2.0D);

		Double c = Double.valueOf(2.0D * Math.asin(Math.sqrt(a)));
		// Example: (0,0) to (0,1) gives c of about 0.017453, so a distance of about 111.29.
		distance = Double.valueOf(earthRadius.doubleValue() * c.doubleValue());

		return distance.doubleValue();
	}
}
