/*
 * Click handler that points the register screen's shared date picker at its valid-to field, then
 * shows the picker tagged "RegisterDate".
 */
package com.braravel.ambameter;

import android.view.View;

class FirstDatePickerListener implements View.OnClickListener {
	final RegisterActivity activity;

	FirstDatePickerListener(RegisterActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.datePicker.setDateTarget(activity, activity.validToView);
		activity.datePicker.show(activity.getSupportFragmentManager(), "RegisterDate");
	}
}
