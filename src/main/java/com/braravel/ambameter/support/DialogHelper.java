/*
 * Shows a message dialog through a caller-supplied builder that back cannot dismiss, only OK.
 */
package com.braravel.ambameter.support;

import android.app.AlertDialog;

public class DialogHelper {

	public DialogHelper() {
		super();
	}
	
	public void showMessageDialog(AlertDialog.Builder builder, String message) {
		builder.setMessage(message);
		builder.setCancelable(false);
		
		builder.setNeutralButton("OK", null);
		builder.show();
	}
}
