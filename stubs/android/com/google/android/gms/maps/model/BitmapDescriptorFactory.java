/*
 * Stand-in for the Google Maps Android API's BitmapDescriptorFactory, written for this project;
 * not the real library.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
