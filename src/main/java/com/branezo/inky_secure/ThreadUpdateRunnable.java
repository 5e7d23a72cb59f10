/*
 * Requests a thread update from InboxPage, then posts the page's refreshRunnable on the handler it
 * was given. The handler decides which thread runs that later refresh.
 */
package com.branezo.inky_secure;

import android.os.Handler;

class ThreadUpdateRunnable implements Runnable {
    final Handler threadUpdateHandler;
    final InboxPage page;

    ThreadUpdateRunnable(InboxPage page, Handler threadUpdateHandler) {
        this.page = page;
        this.threadUpdateHandler = threadUpdateHandler;
    }

    @Override
    public void run() {
        this.page.requestThreadUpdate();
        // Schedules refreshRunnable 1,800,000 ms (30 minutes) after each thread update request.
        this.threadUpdateHandler.postDelayed(this.page.refreshRunnable, 1800000);
    }
}
