/*
 * Asks the service to unsend the draft with the fragment's draft UUID, then passes that UUID to
 * the folder selection callback at once, without waiting for the service.
 */
package com.branezo.inky_secure.msg;

import android.content.Intent;
import android.view.View;

import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.ServiceRequest;

class UnsendDraftClickListener implements View.OnClickListener {

    final MessageFragment owner;

    UnsendDraftClickListener(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        Intent unsend = new Intent(owner.inboxPage, InkyInterfaceService.class);
        unsend.putExtra("CoreRequestType", ServiceRequest.UNSEND_DRAFT);
        // The service receives a single string under DraftUUID, not a list.
        unsend.putExtra("DraftUUID", owner.draftUuid);
        owner.inboxPage.startService(unsend);
        owner.actionListener.onFolderSelected(owner.draftUuid);
    }
}
