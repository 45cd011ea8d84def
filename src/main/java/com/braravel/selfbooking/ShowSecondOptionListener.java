/*
 * Click handler that makes ManualBooking's package radio group and layout visible, then requests
 * the package list. It differs from ShowFirstOptionListener only in the journey type it sets.
 */
package com.braravel.selfbooking;

import android.view.View;

 /**
  * Shows the package controls and sets journeyType "2" before fetchPackageList runs.
  */
 class ShowSecondOptionListener implements View.OnClickListener {
    	
         final ManualBooking activity;
   
         ShowSecondOptionListener(ManualBooking activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			
			activity.packageRadio.setVisibility(View.VISIBLE);
			activity.checkLayout.setVisibility(View.VISIBLE);
			activity.journeyType = "2";
			activity.fetchPackageList();
		}
    	
}
