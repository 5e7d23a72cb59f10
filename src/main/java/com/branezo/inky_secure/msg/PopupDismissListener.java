/*
 * On click, closes the fragment's popup window, which is reached through the
 * ShowPopupClickListener that created it.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

class PopupDismissListener implements View.OnClickListener {

    final ShowPopupClickListener owner;

    PopupDismissListener(ShowPopupClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.owner.popupWindow.dismiss();
    }
}
