/*
 * Reads every registration form field into RegisterActivity fields and checks them in a fixed
 * order, toasting the first problem found. When all pass, it rearranges the three dash-separated
 * dates, builds the register URL, encodes its spaces and runs a RegisterTask. Validation stops at
 * the first failing check, so one click shows at most one message.
 */
package com.braravel.ambameter;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.braravel.ambameter.util.RouteUrlBuilder;

/**
 * Handles the Register button click action.
 * Validates the form and sends the registration request.
 */
class RegisterClickListener implements View.OnClickListener {

    final RegisterActivity activity;

    RegisterClickListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        // All fields are read before any check, so the activity fields hold the values of the last
        // click even when validation fails.
        activity.username = activity.usernameField.getText().toString();
        activity.password = activity.passwordField.getText().toString();
        activity.driverName = activity.driverNameField.getText().toString();
        activity.vehicleName = activity.vehicleNameField.getText().toString();
        activity.mobileNumber = activity.phoneNumberField.getText().toString();
        activity.imeiForCheck = activity.imeiField.getText().toString();
        // Only email is trimmed; a field holding just spaces is not empty and passes its required
        // check.
        activity.email = activity.emailField.getText().toString().trim();
        activity.validFrom = activity.validFromView.getText().toString();
        activity.validTo = activity.validToView.getText().toString();
        activity.expiryDate = activity.expiryDateView.getText().toString();
        activity.experience = activity.experienceField.getText().toString();
        activity.address = activity.addressField.getText().toString();
        // The size picked now: Small, Medium, Large give "1", "2", "3".
        activity.sizeCode = String.valueOf(activity.sizeSpinner.getSelectedItemPosition() + 1);
        // phoneNumber is always this fixed string, while the typed mobile number is sent as
        // contactNumber below.
        activity.phoneNumber = "123456";

        // Checks run top to bottom and stop at the first failure. E.g. with username and password
        // both empty, only "Username required!" shows.
        if (activity.username.equals("")) {
            Toast.makeText(activity.getApplicationContext(), "Username required!",
                    Toast.LENGTH_SHORT).show();
        } else if (activity.password.equals("")) {
            Toast.makeText(activity.getApplicationContext(), "Password required!",
                    Toast.LENGTH_SHORT).show();
        } else if (activity.driverName.equals("")) {
            Toast.makeText(activity.getApplicationContext(), "Driver Name required!",
                    Toast.LENGTH_SHORT).show();
        } else if (activity.vehicleName.equals("")) {
            Toast.makeText(activity.getApplicationContext(), "Vehicle Name required!",
                    Toast.LENGTH_SHORT).show();
        } else if (activity.mobileNumber.equals("")) {
            Toast.makeText(activity.getApplicationContext(), "Mobile Number required!",
                    Toast.LENGTH_SHORT).show();
        } else if (activity.mobileNumber.length() != 10) {
            // Reached when the mobile number is not exactly 10 characters; only length is checked,
            // not which characters.
            Toast.makeText(activity.getApplicationContext(), "Invalid Mobile Number",
                    Toast.LENGTH_SHORT).show();
        } else if (activity.imeiForCheck.equals("")) {
            Toast.makeText(activity.getApplicationContext(), "ImeiNo required!",
                    Toast.LENGTH_SHORT).show();
        } else if (activity.email.equals("")) {
            Toast.makeText(activity.getApplicationContext(), "Email required!",
                    Toast.LENGTH_SHORT).show();
        } else if (!activity.email.matches(activity.emailPattern)) {
            // String.matches needs emailPattern to match the whole trimmed address, not just part
            // of it.
            Toast.makeText(activity.getApplicationContext(), "Invalid email address",
                    Toast.LENGTH_SHORT).show();
        } else if (activity.validFrom.equals("")) {
            Toast.makeText(activity.getApplicationContext(),
                    "Insurance Valid From required!", Toast.LENGTH_SHORT).show();
        } else if (activity.validTo.equals("")) {
            Toast.makeText(activity.getApplicationContext(), "Insurance Valid To required!",
                    Toast.LENGTH_SHORT).show();
        } else if (activity.expiryDate.equals("")) {
            Toast.makeText(activity.getApplicationContext(), "Expired Date required!",
                    Toast.LENGTH_SHORT).show();
        } else if (activity.experience.equals("")) {
            Toast.makeText(activity.getApplicationContext(),
                    "Year of Experience required!", Toast.LENGTH_SHORT).show();
        } else if (activity.address.equals("")) {
            Toast.makeText(activity.getApplicationContext(), "Address required!",
                    Toast.LENGTH_SHORT).show();
        } else {

            // Reverse the order of the date parts
            String[] strSplitValueQ;
            String[] strSplitValueApi, strSplitValueBpi;
            // Each date must split on "-" into at least three parts, or indexing [2] throws
            // ArrayIndexOutOfBoundsException, which nothing here catches. E.g. "aa-bb-cccc"
            // becomes "cccc-bb-aa".
            strSplitValueQ = activity.validFrom
                    .split("-");
            strSplitValueApi = activity.validTo
                    .split("-");
            strSplitValueBpi = activity.expiryDate
                    .split("-");
            activity.validFrom = strSplitValueQ[2] + "-"
                    + strSplitValueQ[1] + "-" + strSplitValueQ[0];
            activity.validTo = strSplitValueApi[2] + "-"
                    + strSplitValueApi[1] + "-" + strSplitValueApi[0];
            activity.expiryDate = strSplitValueBpi[2] + "-"
                    + strSplitValueBpi[1] + "-" + strSplitValueBpi[0];

            // contactNumber is set from the validated mobile number just before building the URL.
            activity.contactNumber = activity.mobileNumber;

            // All fifteen arguments are Strings passed by position, so their order must match
            // buildRegisterUrl's parameters; the compiler cannot catch a swap.
            String registerUrl = new RouteUrlBuilder().buildRegisterUrl(activity.username,
                    activity.password, activity.driverName, activity.vehicleName,
                    activity.contactNumber, activity.imeiForCheck,
                    activity.phoneNumber, activity.email, activity.sizeCode,
                    activity.validFrom, activity.validTo, activity.expiryDate,
                    activity.experience, activity.address, "AMBATAXI");

            // Only spaces are replaced, e.g. "two words" becomes "two%20words"; every other
            // character stays as typed.
            registerUrl = registerUrl.replace(" ", "%20");
            Log.d("registerURL", "Sending registration request");

            // execute runs the request off the UI thread, so this handler returns at once; the
            // result reaches RegisterActivity.handleRegisterResponse later.
            new RegisterTask(activity).execute(new String[]{registerUrl});
        }

    }
}
