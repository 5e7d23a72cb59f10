/*
 * Relays the user's answer to a core approval request back to the service. InboxBroadcastReceiver
 * creates it for a SHOW_ALERT that carries an ApprovalID with ApprovalRequired true, and passes it
 * to showConfirmDialog.
 */
package com.branezo.inky_secure;

import android.content.Intent;

import com.branezo.inky_secure.helper.ButtonCallback;

class CoreRequestApprovalCallback implements ButtonCallback {
    final InboxBroadcastReceiver receiver;

    CoreRequestApprovalCallback(InboxBroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Forwards the user's approve or reject decision for this approval id to InkyInterfaceService
     * as an APPROVE_CORE_REQUEST.
     */
    @Override
    public void onResult(String id, boolean approved) {
        // The receiver's page is the context for both the intent and startService.
        Intent serviceIntent = new Intent(this.receiver.page, InkyInterfaceService.class);
        serviceIntent.putExtra("CoreRequestType", ServiceRequest.APPROVE_CORE_REQUEST);
        serviceIntent.putExtra("ID", id);
        serviceIntent.putExtra("Approved", approved);
        this.receiver.page.startService(serviceIntent);
    }
}
