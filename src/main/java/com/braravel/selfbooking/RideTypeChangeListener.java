/*
 * Reacts to changes in ManualBooking's ride-type radio group. For the three non-package types it
 * clears the package buttons, sets bookingType and sets packageId to "0". It also hides
 * checkLayout and shows the book button. For the package type it sets bookingType "2", shows
 * checkLayout and builds one RadioButton per label from the current packageLabels, three to a
 * TableRow, each wired to a PackageSelectListener. It relies on packageIds being one index ahead
 * of packageLabels, as PackageListLoader fills them.
 */
package com.braravel.selfbooking;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.Toast;

import com.braravel.ambameter.R;

 class RideTypeChangeListener implements RadioGroup.OnCheckedChangeListener {
    
     final ManualBooking activity;
   
     RideTypeChangeListener(ManualBooking activity){
         this.activity = activity;
     }
    
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			// The package list is fetched on every change, before the new type is applied.
			activity.fetchPackageList();
			
			switch (checkedId) {
			case R.id.rad_local:
				
				// Removing the rows drops any buttons built earlier, so choosing the package type
				// again rebuilds them.
				activity.checkLayout.removeAllViews();
				
				activity.bookingType = "1";
				activity.packageId = "0";
		      	
				activity.checkLayout.setVisibility(View.GONE);
				activity.bookButton.setVisibility(View.VISIBLE);
		      	
	       		break;
	       		
	       	case R.id.rad_outstation_drop:
	       		
	       		activity.checkLayout.removeAllViews();
	       		
	       		activity.bookingType ="3";
	       		activity.packageId = "0";
	       		
	       		activity.checkLayout.setVisibility(View.GONE);
	       		activity.bookButton.setVisibility(View.VISIBLE);
	       		
				break;
			case R.id.rad_outstation_updown:
				
				activity.checkLayout.removeAllViews();
				
				activity.bookingType ="4";
				activity.packageId = "0";
			
				activity.checkLayout.setVisibility(View.GONE);
				activity.bookButton.setVisibility(View.VISIBLE);
				
				break;
			case R.id.rad_package:
				
	       		// Unlike the other cases, this case keeps existing rows, and new buttons fill the
	       		// last row before new rows are added.
	       		activity.bookingType ="2";
	       		
	       		activity.checkLayout.setVisibility(View.VISIBLE);
	       		
				// packageLabels stays null until the package list has loaded; with no packages the
				// book button is hidden.
				if(activity.packageLabels == null)
		         {
		         	Toast.makeText(activity.getApplicationContext(), "No Packages Lists", Toast.LENGTH_LONG).show();
		         	
		         	activity.bookButton.setVisibility(View.GONE);
		      
		         }
		         else
		         {
		         	activity.bookButton.setVisibility(View.VISIBLE);
		         	
		         	// packageIndex is an activity field that serves as the loop counter here.
		         	activity.packageIndex = 0;
		         	
		         	// lay the package buttons out in rows of three
		         	while(activity.packageIndex < activity.packageLabels.size())
		         	{
		         		TableRow row = null;
		         		
		             		     // For example, 7 labels in an empty layout give three rows
		             		     // holding 3, 3 and 1 buttons, because a new row starts whenever
		             		     // there is none or the last one holds 3.
		             		     int lastRowIndex = activity.checkLayout.getChildCount();
		             		     int noOfItemsInLastRow = 0;
		             		     
		             		     if(lastRowIndex > 0){
		             		     row = (TableRow)activity.checkLayout.getChildAt(lastRowIndex-1);
		             		     noOfItemsInLastRow = row.getChildCount();
		             		     }
		             		     if(lastRowIndex == 0 || noOfItemsInLastRow == 3){
		             		     row = new TableRow(activity);
		             		     
		             		     activity.checkLayout.addView(row);
		             		     noOfItemsInLastRow = 0;
		             		     }
		             		     // The count here is 0, 1 or 2, so a button is added on every
		             		     // pass.
		             		     if(noOfItemsInLastRow < 3){
		             		    	 activity.packageButton = new RadioButton(activity);
				             		     activity.packageButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
				             		    String label = activity.packageLabels.get(activity.packageIndex);
				             		    
				             		    // packageIds starts with a "0" placeholder, so
				             		    // package i's id sits at i+1. The id must parse as an int;
				             		    // it becomes the view id that PackageSelectListener
				             		    // matches.
				             		    int packageTypeId = Integer.parseInt(String.valueOf( activity.packageIds.get(activity.packageIndex+1)));
				             		    
				             		    activity.packageButton.setId(packageTypeId);
				             		    activity.packageButton.setText(label);
				             		    
				             		    activity.packageButton.setButtonDrawable(R.drawable.radio_button_back);
				             		    activity.packageButton.setBackgroundDrawable(null);
				             		    activity.packageButton.setTextColor(Color.BLACK);
				             		    activity.packageButton.setPadding(10,20,10,10);
				             		    
				             		    activity.packageButton.setOnClickListener(new PackageSelectListener(this));
				             		    
				             		    // row is either the reused last row or the row just
				             		    // created above.
				             		    row.addView(activity.packageButton,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);   
				             		    }
		             		    // The index advances on every pass, so the loop runs once per
		             		    // label.
		             		    activity.packageIndex++;
		            		}
		         	
		         	}

			break;
			}
		}
		
	}
