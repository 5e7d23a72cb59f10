/*
 * On click, dismisses the info popup of the fragment, which is reached through the owning toggle
 * listener. The popup must already exist when this runs.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

class OtherPopupDismissListener implements View.OnClickListener {

    final OtherPopupToggleListener owner;

    OtherPopupDismissListener(OtherPopupToggleListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.fragment.infoPopup.dismiss();
    }
}
