/*
 * Negative-button handler for LocationService's location-settings prompt; a click cancels the
 * dialog, which closes it.
 */
package com.braravel.ambameter.support;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class CancelClickListener implements OnClickListener{

	final LocationService locationService;
	
	CancelClickListener(LocationService locationService){
		this.locationService=locationService;
	}
	 
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		dialog.cancel();
		
	}
	
	

}
