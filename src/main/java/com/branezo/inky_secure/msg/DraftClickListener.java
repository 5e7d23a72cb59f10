/*
 * On click, sends the outbox message identified by the fragment's draft UUID through the message
 * pool.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

class DraftClickListener implements View.OnClickListener {

    final MessageFragment owner;

    DraftClickListener(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        MessagePool.sendOutboxMessage(owner.draftUuid);
    }
}
