/*
 * Calls dismiss on the popup menu whenever that menu reports its own dismissal.
 */
package com.braravel.ambameter;

import android.widget.PopupMenu;

class HomeMenuDismissListener implements PopupMenu.OnDismissListener {
    final HomeActivity activity;

    HomeMenuDismissListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        menu.dismiss();
    }
}
