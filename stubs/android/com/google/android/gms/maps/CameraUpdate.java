/*
 * Stand-in for the Google Maps Android API's CameraUpdate, written for this project; not the real
 * library.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * The camera position a GoogleMap moves to; made by CameraUpdateFactory.
 */
public final class CameraUpdate {

	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
