/*
 * Click handler for the package radio buttons that RideTypeChangeListener builds. It records the
 * clicked view's id and walks every TableRow in checkLayout. Only the button with a matching id is
 * checked, and that id is stored as a string in packageId.
 */
package com.braravel.selfbooking;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TableRow;

class PackageSelectListener implements View.OnClickListener {

    final RideTypeChangeListener listener;
    
    PackageSelectListener(RideTypeChangeListener listener)
    {
    	this.listener = listener;
    }
    
	@Override
	public void onClick(View v) {
		
		listener.activity.clickedPackageId = v.getId();
		
		// check only the clicked package button across all rows
		for(int i = 0; i < listener.activity.checkLayout.getChildCount();i++)
		 {
		    TableRow row = (TableRow) listener.activity.checkLayout.getChildAt(i);
		    
		    for(int k=0;k < row.getChildCount();k++)
		    {
		        // The cast relies on every row child being a RadioButton, which is all that
		        // RideTypeChangeListener adds.
		        RadioButton button = (RadioButton)row.getChildAt(k);
		               		        
		        // Matching is by view id, which RideTypeChangeListener sets from each package's
		        // PackageTypeOID.
		        if(listener.activity.clickedPackageId == button.getId())
		        {
		        	button.setChecked(true);
		        	
		        	listener.activity.packageId = String.valueOf(listener.activity.clickedPackageId);
		        }
		        else
				button.setChecked(false);
		    }
		}
		
	}

}
