/*
 * Positive-button handler for LocationService's location-settings prompt: a click opens the system
 * location settings screen through the service's stored context.
 */
package com.braravel.ambameter.support;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.provider.Settings;

class LocationSettingsClickListener implements OnClickListener{

	final LocationService locationService;
	
	LocationSettingsClickListener(LocationService locationService){
		this.locationService=locationService;
	}
	 
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    	// NEW_TASK lets the start work from LocSaveService's context, which has no task.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// The dialog is not dismissed here; an AlertDialog button closes the dialog itself after
    	// this handler returns.
    	locationService.context.startActivity(intent);
		
	}
	
	

}
