/*
 * Stand-in for the Google Maps Android API's CameraUpdateFactory, written for this project; not
 * the real library.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private static final double TILE_SIZE = 256;
	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position);
	}

	/**
	 * Centres the camera on the bounds, at the highest zoom at which they fit a view of the given
	 * size in pixels, less the padding on each side (Web Mercator, 256-pixel tiles).
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
		double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude))
				/ (2 * Math.PI);
		double zoomX = log2(Math.max(1, width - 2 * padding) / TILE_SIZE / lngFraction);
		double zoomY = log2(Math.max(1, height - 2 * padding) / TILE_SIZE / latFraction);
		float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
		return new CameraUpdate(new CameraPosition.Builder().target(bounds.getCenter()).zoom(zoom).build());
	}

	private static double mercatorY(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
