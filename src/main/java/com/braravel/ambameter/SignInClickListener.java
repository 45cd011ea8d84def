/*
 * Validates the sign-in form and starts a login request. Both texts are copied into the activity's
 * username and password fields, and each empty one is marked with an error. Only when both are
 * filled is the login URL built with the device id and the AMBATAXI code and run through
 * LoginTask.
 */
package com.braravel.ambameter;

import android.view.View;

import com.braravel.ambameter.util.RouteUrlBuilder;
import com.braravel.ambameter.tasks.LoginTask;

class SignInClickListener implements View.OnClickListener {
    final LoginActivity activity;

    SignInClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.username = activity.usernameField.getText().toString();
        activity.password = activity.passwordField.getText().toString();

        // Text made only of spaces counts as filled, since nothing is trimmed.
        if (activity.username.equals("") && activity.password.equals("")) {
            activity.usernameField.setError("Username required!");
            activity.passwordField.setError("Password required!");
        } else if (activity.username.equals("")) {
            activity.usernameField.setError("Username required!");
        } else if (activity.password.equals("")) {
            activity.passwordField.setError("Password required!");
        } else {
            String s = new RouteUrlBuilder().buildLoginUrl(activity.username, activity.password, activity.deviceId, "AMBATAXI");
            new LoginTask(activity).execute(new String[]{s});
        }
    }
}
