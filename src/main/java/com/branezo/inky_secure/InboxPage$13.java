package com.branezo.inky_secure;

class InboxPage$13 implements Runnable {
    final InboxPage page;

    InboxPage$13(InboxPage page) {
        this.page = page;
    }

    /**
     * Hides the slider and clears pendingUuid together, keeping both in step.
     */
    @Override
    public void run() {
        this.page.slider.scheduleIfCollapsed();
        this.page.pendingUuid = null;
    }
}
