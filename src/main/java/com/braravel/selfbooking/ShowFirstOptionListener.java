/*
 * Click handler that makes ManualBooking's package radio group and package layout visible, then
 * requests the package list. HideOptionsListener reverses this visibility.
 */
package com.braravel.selfbooking;

import android.view.View;

/**
 * Shows the package controls and sets journeyType "1" before fetchPackageList runs.
 */
class ShowFirstOptionListener implements View.OnClickListener {
        
        final ManualBooking activity;
    	
    	ShowFirstOptionListener(ManualBooking activity)
        {
        	this.activity = activity;
        }
        
		@Override
		public void onClick(View v) {
			activity.packageRadio.setVisibility(View.VISIBLE);
			activity.checkLayout.setVisibility(View.VISIBLE);
			activity.journeyType = "1";
			activity.fetchPackageList();
		}
		
}
