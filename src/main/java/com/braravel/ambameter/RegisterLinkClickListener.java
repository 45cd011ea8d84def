/*
 * Opens the registration screen and finishes the login screen, so pressing back from registration
 * does not return to login.
 */
package com.braravel.ambameter;

import android.content.Intent;
import android.view.View;

class RegisterLinkClickListener implements View.OnClickListener {
    final LoginActivity activity;

    RegisterLinkClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(activity.getApplicationContext(), RegisterActivity.class);
        activity.startActivity(i);
        activity.finish();
    }
}
