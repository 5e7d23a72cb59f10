/*
 * Flips the fragment's token view between visible and gone, and does nothing when there is no
 * token view.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

class ToggleVisibilityClickListener implements View.OnClickListener {

    final MessageFragment owner;

    ToggleVisibilityClickListener(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (owner.tokenView != null) {
            // Only VISIBLE counts as shown, so an INVISIBLE view becomes VISIBLE.
            if (owner.tokenView.getVisibility() == View.VISIBLE)
                owner.tokenView.setVisibility(View.GONE);
            else
                owner.tokenView.setVisibility(View.VISIBLE);
        }
    }
}
