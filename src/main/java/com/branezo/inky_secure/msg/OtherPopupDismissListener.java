package com.branezo.inky_secure.msg;

import android.view.View;

/**
 * Closes the other info popup when its content is tapped.
 */
class OtherPopupDismissListener implements View.OnClickListener {

    final OtherPopupClickListener owner;

    OtherPopupDismissListener(OtherPopupClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.owner.infoPopup.dismiss();
    }
}
