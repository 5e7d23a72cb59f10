/*
 * Completion hook that InboxBroadcastReceiver passes to showComposeButton(false, ...) on a reply
 * or forward. Once the button is hidden, it starts the compose intent prepared earlier.
 */
package com.branezo.inky_secure;

import android.content.Intent;

import com.branezo.inky_secure.helper.CompletionCallback;

class OpenComposerCallback implements CompletionCallback {
    final InboxBroadcastReceiver receiver;
    final Intent composeIntent;

    OpenComposerCallback(InboxBroadcastReceiver receiver, Intent composeIntent) {
        this.receiver = receiver;
        this.composeIntent = composeIntent;
    }

    /**
     * Starts the composer only after the compose button has finished hiding.
     */
    @Override
    public void onComplete() {
        this.receiver.page.startActivity(this.composeIntent);
    }
}
