package com.branezo.inky_secure;

class InboxPage$7$1 implements Runnable {
    final InboxPage$7 listener;

    InboxPage$7$1(InboxPage$7 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Starts the prepared service intent on the UI thread once the attachment is added.
        this.listener.page.startService(this.listener.intent);
    }
}
