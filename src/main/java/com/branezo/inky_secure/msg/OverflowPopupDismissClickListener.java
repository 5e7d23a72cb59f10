/*
 * Closes the owning fragment's overflow popup whenever the attached view is clicked.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

class OverflowPopupDismissClickListener implements View.OnClickListener {
    final MessageListFragment owner;

    OverflowPopupDismissClickListener(MessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.overflowPopup.dismiss();
    }
}
