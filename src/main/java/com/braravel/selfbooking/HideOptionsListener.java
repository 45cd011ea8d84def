package com.braravel.selfbooking;

import android.view.View;

/**
 * Hides the package controls and sets journeyType "4"; unlike the other option listeners it
 * fetches no package list.
 */
class HideOptionsListener implements View.OnClickListener {
    	
         final ManualBooking activity;
    	
         HideOptionsListener(ManualBooking activity)
        {
        	this.activity = activity;
        }
        
		@Override
		public void onClick(View v) {
			activity.packageRadio.setVisibility(View.GONE);
			activity.checkLayout.setVisibility(View.GONE);
			activity.journeyType = "4";
		}
		
    }
