/*
 * Removes the prompt row from the card container and asks the background service to fetch the
 * inline remote content of the shown message.
 */
package com.branezo.inky_secure.msg;

import android.content.Intent;
import android.view.View;

import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.ServiceRequest;

import java.util.ArrayList;

class InlineRemoteContentClickListener implements View.OnClickListener {

    final MessageFragment owner;

    InlineRemoteContentClickListener(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.cardContainer.removeView(owner.rsvpRow);
        // The field is cleared after removal, so the fragment no longer refers to the removed row.
        owner.rsvpRow = null;
        /* Request the inline remote content of this message */
        Intent fetchImages = new Intent(owner.inboxPage, InkyInterfaceService.class);
        fetchImages.putExtra("CoreRequestType", ServiceRequest.INLINE_REMOTE_CONTENT);
        // The service reads a GUID list, so the single message GUID goes into a one-item list.
        ArrayList<Integer> empty = new ArrayList<Integer>(1);
        empty.add(owner.messageGuid);
        fetchImages.putExtra("GUIDs", empty);
        owner.inboxPage.startService(fetchImages);
    }
}
