/*
 * Forwards a tap on a row's expand control to the adapter's listener. It reads the Message the
 * adapter stored as the view's tag and passes its id and rank, and is ignored when no listener is
 * set.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

class ExpandClickListener implements View.OnClickListener {
    final MessageHeaderAdapter adapter;

    ExpandClickListener(MessageHeaderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(final View v) {

        if (adapter.listener == null)
            return;

        Message message = (Message) v.getTag();
        adapter.listener.onExpandClicked(message.messageId, message.rank);
    }
}
