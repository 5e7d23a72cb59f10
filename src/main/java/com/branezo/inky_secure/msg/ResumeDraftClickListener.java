/*
 * Resumes editing a draft. An IMAP draft is resumed by a service request with its GUID. A settings
 * draft is looked up in the pool's index by UUID, queued for retry, and announced through a local
 * broadcast. Other message types ignore the click.
 */
package com.branezo.inky_secure.msg;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.composer.OutgoingMessage;

class ResumeDraftClickListener implements View.OnClickListener {

    final MessageFragment owner;

    ResumeDraftClickListener(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner.messageType == MessageType.IMAP_DRAFT) {
            Intent intent = new Intent(owner.inboxPage, InkyInterfaceService.class);
            intent.putExtra("CoreRequestType", ServiceRequest.RESUME_IMAP_DRAFT);
            intent.putExtra("GUID", owner.messageGuid);
            owner.inboxPage.startService(intent);
        } else if (owner.messageType == MessageType.SETTINGS_DRAFT) {
            // If the UUID is not in the index, the error is only logged and no broadcast is sent.
            OutgoingMessage draft = MessagePool.getIndex(true).get(owner.draftUuid);
            if (draft != null) {
                // The draft is queued before the broadcast goes out.
                MessagePool.enqueueRetry(draft);
                Intent edit = new Intent("com.branezo.inky_secure.REPLY_FORWARD_RCVD");
                LocalBroadcastManager.getInstance(owner.inboxPage).sendBroadcast(edit);
            } else
                Log.e("ResumeDraft", "Invalid UUID: " + owner.draftUuid);
        }
    }
}
