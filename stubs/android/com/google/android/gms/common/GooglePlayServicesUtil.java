/*
 * Stand-in for Google Play services' GooglePlayServicesUtil, written for this project; not the real
 * library. Play services count as available when their package is installed on the device.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {

	private static final String SERVICES_PACKAGE = "com.google.android.gms";

	/**
	 * Returns SUCCESS when the Play services package is installed, SERVICE_MISSING otherwise.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	/**
	 * A plain dialog telling the user that Play services are missing. The request code is unused,
	 * as this stand-in offers no install flow.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services is missing on this device.")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
