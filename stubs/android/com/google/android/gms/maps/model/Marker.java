/*
 * Stand-in for the Google Maps Android API's Marker, written for this project; not the real
 * library. It keeps what the app sets so that a run can read the map back.
 */
package com.google.android.gms.maps.model;

/**
 * A marker on a GoogleMap, made from the options it was added with.
 */
public final class Marker {

	private LatLng position;
	private final String title;
	private BitmapDescriptor icon;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
		icon = options.getIcon();
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	/** Read-back for this stand-in: the icon the marker shows (added with, or set since). */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
