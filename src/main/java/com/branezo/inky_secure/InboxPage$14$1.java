package com.branezo.inky_secure;

import android.content.Intent;

import com.branezo.inky_secure.helper.CompletionCallback;

class InboxPage$14$1 implements CompletionCallback {
    final InboxPage$14 receiver;
    final Intent composeIntent;

    InboxPage$14$1(InboxPage$14 receiver, Intent composeIntent) {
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
