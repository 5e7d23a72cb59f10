/*
 * Asks the page's slider to schedule itself if collapsed, then drops the pending draft id kept by
 * the page.
 */
package com.branezo.inky_secure;

class HideNoticeRunnable implements Runnable {
    final InboxPage page;

    HideNoticeRunnable(InboxPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        this.page.slider.scheduleIfCollapsed();
        this.page.pendingUuid = null;
    }
}
