package com.braravel.ambameter;

import android.content.Intent;
import android.view.View;

class RegisterClickListener2 implements View.OnClickListener {
    final LoginActivity activity;

    RegisterClickListener2(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(activity.getApplicationContext(), RegisterActivity.class);
        activity.startActivity(i);
        // Finishing the login screen means Back from registration does not return here.
        activity.finish();
    }
}
