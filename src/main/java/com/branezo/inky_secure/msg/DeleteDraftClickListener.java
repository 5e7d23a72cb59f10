/*
 * Deletes the draft the fragment shows. IMAP drafts go through the fragment's own message
 * deletion. Settings drafts are deleted by a service request keyed by draft UUID, then a dismissed
 * toast is shown and the UUID is passed to the folder selection callback. Other message types
 * ignore the click.
 */
package com.branezo.inky_secure.msg;

import android.content.Intent;
import android.view.View;

import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.helper.AppHelper;

import java.util.ArrayList;

class DeleteDraftClickListener implements View.OnClickListener {

    final MessageFragment owner;

    DeleteDraftClickListener(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner.messageType == MessageType.IMAP_DRAFT)
            owner.deleteMessage();
        else if (owner.messageType == MessageType.SETTINGS_DRAFT) {
            Intent intent = new Intent(owner.inboxPage, InkyInterfaceService.class);
            intent.putExtra("CoreRequestType", ServiceRequest.DELETE_DRAFT);
            // The service reads a list of UUIDs, so the single draft goes into a one-item list
            // under DraftUUIDs.
            ArrayList<String> guids = new ArrayList<String>(1);
            guids.add(owner.draftUuid);
            intent.putExtra("DraftUUIDs", guids);
            owner.inboxPage.startService(intent);
            AppHelper.showToastRes(owner.inboxPage, R.string.txt_dismissed, false);
            // The toast and the selection happen right after the request starts; they do not wait
            // for the service to finish.
            owner.actionListener.onFolderSelected(owner.draftUuid);
        }
    }
}
