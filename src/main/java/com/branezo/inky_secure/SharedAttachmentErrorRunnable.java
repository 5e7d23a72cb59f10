/*
 * Runs on the UI thread to report an attachment failure: it hides the page's progress spinner,
 * then shows a dialog built from the attachment error string and the stored resource id.
 */
package com.branezo.inky_secure;

import com.branezo.inky_secure.helper.AppHelper;

class SharedAttachmentErrorRunnable implements Runnable {
    final SharedAttachmentListener listener;
    /**
     * A string resource id; the copy-failure path passes R.string.attachment_copy_failed.
     */
    final int error;

    SharedAttachmentErrorRunnable(SharedAttachmentListener listener, int error) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {
        AppHelper.hideProgressSpinner(this.listener.page);
        AppHelper.showDialogRes(this.listener.page, R.string.attachment_error, this.error);
    }
}
