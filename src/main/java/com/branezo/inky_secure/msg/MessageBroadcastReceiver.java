/*
 * Reacts to three app broadcasts for the message fragment. A message update refreshes the body and
 * tokens when the shown GUID is among the updated ones. A settings change refreshes the body of
 * settings drafts and outbox messages. A cached attachment is opened from its path, message id and
 * part number.
 */
package com.branezo.inky_secure.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

class MessageBroadcastReceiver extends BroadcastReceiver {
    final MessageFragment owner;

    MessageBroadcastReceiver(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.branezo.inky_secure.MESSAGES_UPDATED".equals(action)) {
            // Only normal messages and IMAP drafts are matched against the updated GUID list.
            if (owner.messageType == MessageType.NORMAL_MSG || owner.messageType == MessageType.IMAP_DRAFT) {
                Log.d("MessageFragment::_receiver", "Messages Update intent rcvd");
                ArrayList<Integer> updated = intent.getIntegerArrayListExtra("UpdatedGUIDs");
                if (updated != null && updated.size() > 0) {
                    for (int guid : updated) {
                        if (guid == owner.messageGuid) {
                            // A paused fragment skips the refresh, but the scan still stops at the
                            // match.
                            if (!owner.paused) {
                                owner.refreshBody();
                                owner.refreshTokens();
                            }
                            // The scan returns at the first match, so a GUID listed twice
                            // refreshes only once.
                            return;
                        }
                    }
                }
            }
        } else if ("com.branezo.inky_secure.SETTINGS_CHANGED".equals(action)) {
            if (owner.messageType == MessageType.SETTINGS_DRAFT || owner.messageType == MessageType.OUTBOX_MSG) {
                owner.refreshBody();
            }
        } else if ("com.branezo.inky_secure.ATTACHMENT_CACHED".equals(action)) {
            // A missing MID or PartNumber extra is read as 0.
            owner.openAttachment(intent.getStringExtra("PathName"), intent.getIntExtra("MID", 0), intent.getIntExtra("PartNumber", 0));
        }
    }
}
