/*
 * Click handler that points the register screen's shared date picker at its expiry date field,
 * then shows the picker tagged "RegisterDate".
 */
package com.braravel.ambameter;

import android.view.View;

class SecondDatePickerListener implements View.OnClickListener {
	final RegisterActivity activity;

	SecondDatePickerListener(RegisterActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.datePicker.setDateTarget(activity, activity.expiryDateView);
		activity.datePicker.show(activity.getSupportFragmentManager(), "RegisterDate");
	}
}
