/*
 * Click handler that points the register screen's shared date picker at its valid-from field, then
 * shows the picker tagged "RegisterDate".
 */
package com.braravel.ambameter;

import android.view.View;

class ThirdDatePickerListener implements View.OnClickListener {
	final RegisterActivity activity;

	ThirdDatePickerListener(RegisterActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.datePicker.setDateTarget(activity, activity.validFromView);
		activity.datePicker.show(activity.getSupportFragmentManager(), "RegisterDate");
	}
}
