/*
 * Toggles a message's flag in MessagePool when its flag control is tapped, then tells the
 * adapter's listener. The id comes from the view's Integer tag, and the pool update runs whether
 * or not a listener is set.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

import java.util.ArrayList;

class FlagClickListener implements View.OnClickListener {
    final MessageHeaderAdapter adapter;

    FlagClickListener(MessageHeaderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(final View v) {
        final int messageId = ((Integer)v.getTag());

        Message message = MessagePool.getMessage(messageId);
        if (message != null) {
            ArrayList<Integer> messageIds = new ArrayList<Integer>(1);
            messageIds.add(messageId);

            // Writes the inverse of the current state, so a second tap restores the original flag.
            MessagePool.updateFlag(messageIds, "flagged", !message.isFlagged());
        }


        if (adapter.listener == null)
            return;

        adapter.listener.onFlagClicked(((Integer)v.getTag()));
    }
}
