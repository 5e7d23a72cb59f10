package com.branezo.inky_secure;

import android.os.Handler;
import android.os.Looper;

class InboxPage$12 implements Runnable {
    final InboxPage page;
    final String mailboxUuid;

    InboxPage$12(InboxPage page, String mailboxUuid) {
        this.page = page;
        this.mailboxUuid = mailboxUuid;
    }

    @Override
    public void run() {
        // Defers showing the new mailbox by 500 ms on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new InboxPage$12$1(this), 500);
    }
}
