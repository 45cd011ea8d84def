/*
 * Stand-in for the Google Maps Android API's UiSettings, written for this project; not the real
 * library. There are no controls to draw, so the setting is only kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean zoomControlsEnabled;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
