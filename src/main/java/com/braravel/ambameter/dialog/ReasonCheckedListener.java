/*
 * Keeps CancelReasonDialogFragment's reason field and free-text box in step with the checked radio
 * button. The first four options hide the box and store a fixed reason. The fifth option shows the
 * box and leaves it to onClick to read the typed text.
 */
package com.braravel.ambameter.dialog;

import android.view.View;
import android.widget.RadioGroup;

import com.braravel.ambameter.R;

class ReasonCheckedListener implements RadioGroup.OnCheckedChangeListener
{
	final CancelReasonDialogFragment cancelDialog;

	ReasonCheckedListener(CancelReasonDialogFragment cancelDialog)
	{
		this.cancelDialog = cancelDialog;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) 
	{	
		switch(checkedId)
		{
		case R.id.rad_1:
			cancelDialog.otherReasonEdit.setVisibility(View.GONE);
			cancelDialog.reason = "Mobile switch off or not reachable";
			break;
			
		case R.id.rad_2:
			cancelDialog.otherReasonEdit.setVisibility(View.GONE);
			cancelDialog.reason = "Location is far away";
			break;
			
		case R.id.rad_3:
			cancelDialog.otherReasonEdit.setVisibility(View.GONE);
			cancelDialog.reason = "Address not traceable";
			break;
			
		case R.id.rad_4:
			cancelDialog.otherReasonEdit.setVisibility(View.GONE);
			cancelDialog.reason = "Sudden breakdown";
			break;
			
		case R.id.rad_5:
			
			/** This layout is for getting the reason from the agent **/
			cancelDialog.otherReasonEdit.setVisibility(View.VISIBLE);
			// reason keeps whatever an earlier option set, and onClick replaces it with the typed
			// text when this option is checked.
			break;
			
		default:
			break;
		}
	}
}
