/*
 * Click handler that flips the owner fragment's overflowPopup between shown and hidden, touching
 * only overflowPopup and filterButton.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

class OverflowPopupToggleClickListener implements View.OnClickListener {
    final MessageListFragment owner;

    OverflowPopupToggleClickListener(MessageListFragment owner) {
        this.owner = owner;
    }

    /**
     * Toggles the overflow popup, which opens below the filter button.
     */
    public void onClick(View view) {

        // isShowing picks the branch, so repeated taps alternate between opening and closing.
        if (owner.overflowPopup.isShowing()) {
            owner.overflowPopup.dismiss();
        } else {
            owner.overflowPopup.showAsDropDown(owner.filterButton);
        }
    }
}
