/*
 * Stand-in for the Google Maps Android API's BitmapDescriptor, written for this project; not the
 * real library. It names the drawable resource of a marker icon.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** Read-back for this stand-in: the drawable resource the icon was made from. */
	public int getResourceId() {
		return resourceId;
	}
}
