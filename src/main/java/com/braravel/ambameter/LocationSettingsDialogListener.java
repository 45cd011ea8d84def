/*
 * Dialog button handler that opens the system location source settings screen from
 * UserLocationActivity, so the user can turn location on. It adds FLAG_ACTIVITY_NEW_TASK to the
 * intent first.
 */
package com.braravel.ambameter;

import android.content.DialogInterface;
import android.content.Intent;

class LocationSettingsDialogListener implements DialogInterface.OnClickListener {

    final UserLocationActivity activity;

    LocationSettingsDialogListener(UserLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int id) {
        Intent callGPSSettingIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        callGPSSettingIntent
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(callGPSSettingIntent);
    }
}
