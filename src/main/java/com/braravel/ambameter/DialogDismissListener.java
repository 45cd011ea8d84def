/*
 * Dismisses the Dialog given to its constructor whenever the view it is attached to is clicked.
 */
package com.braravel.ambameter;

import android.app.Dialog;
import android.view.View;

class DialogDismissListener implements View.OnClickListener {

    final HomeActivity activity;
    private final Dialog dialog;

    DialogDismissListener(HomeActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
