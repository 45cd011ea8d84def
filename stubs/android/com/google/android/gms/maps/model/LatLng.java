/*
 * Stand-in for the Google Maps Android API's LatLng, written for this project; not the real
 * library.
 */
package com.google.android.gms.maps.model;

/**
 * A point in degrees.
 */
public class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
