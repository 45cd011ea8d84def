/*
 * Click handler that opens the login screen from the register screen, then finishes the register
 * screen so it leaves the back stack.
 */
package com.braravel.ambameter;

import android.content.Intent;
import android.view.View;

class LoginClickListener implements View.OnClickListener {
	final RegisterActivity activity;

	LoginClickListener(RegisterActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		Intent i = new Intent(activity.getApplicationContext(), LoginActivity.class);
		activity.startActivity(i);
		activity.finish();
	}
}
