/*
 * Shows a mailbox after a delay: run posts a ShowNewMailboxRunnable on the main looper, which runs
 * 500 ms later using this page and mailbox id.
 */
package com.branezo.inky_secure;

import android.os.Handler;
import android.os.Looper;

class NewMailboxRunnable implements Runnable {
    final InboxPage page;
    final String mailboxUuid;

    NewMailboxRunnable(InboxPage page, String mailboxUuid) {
        this.page = page;
        this.mailboxUuid = mailboxUuid;
    }

    @Override
    public void run() {
        new Handler(Looper.getMainLooper()).postDelayed(new ShowNewMailboxRunnable(this), 500);
    }
}
