/*
 * Positive-button handler for GpsTracker's location prompt: a click opens the system location
 * settings from the tracker's context, with NEW_TASK so the start works from a context that has no
 * activity task.
 */
package com.braravel.ambameter.support;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.provider.Settings;

class GpsSettingsClickListener implements OnClickListener{

	final GpsTracker tracker;
	
	GpsSettingsClickListener(GpsTracker tracker){
		this.tracker=tracker;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		tracker.context.startActivity(intent);	
	}
}
