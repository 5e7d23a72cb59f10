/*
 * Opens a confirmation dialog for forwarding with forward and cancel buttons. The fragment is
 * passed as the target, so it receives the choice under REQUEST_FORWARD.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.DialogActivity;

class DialogClickListener implements View.OnClickListener {

    final MessageFragment owner;

    DialogClickListener(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // All dialog texts are resolved from string resources through the fragment, so it must be
        // attached when this runs.
        DialogActivity.showOptionsDialog(owner.inboxPage, owner, MessageFragment.REQUEST_FORWARD, owner.getString(R.string.ttl_confirm), owner.getString(R.string.txt_forward), owner.getString(R.string.txt_forwards), owner.getString(R.string.btn_forward2), owner.getString(R.string.btn_cancel), false, false);
    }
}
