/*
 * Closes the NotifyDialogActivity it was built with by finishing that activity when its view is
 * clicked.
 */
package com.braravel.ambameter.dialog;

import android.view.View;

class DismissClickListener implements View.OnClickListener
{
	final NotifyDialogActivity activity;
	
	DismissClickListener(NotifyDialogActivity activity)
	{
		this.activity = activity;
	}
	@Override
	public void onClick(View v) 
	{
		/** Dismiss the dialog **/
		activity.finish();
	}
	
}
