/*
 * Starts the service intent held by the attachment listener; it is posted to the UI thread once
 * the shared attachment is ready.
 */
package com.branezo.inky_secure;

class SharedDraftStartRunnable implements Runnable {
    final SharedAttachmentListener listener;

    SharedDraftStartRunnable(SharedAttachmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.page.startService(this.listener.intent);
    }
}
