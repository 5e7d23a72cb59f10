/*
 * Receives the outcome of copying a shared attachment for a new outgoing message and moves each
 * result onto the UI thread. An error, or a null file, ends in an error dialog. A ready file is
 * added to the message as an attachment queued for sending. If the message has no subject, one is
 * built from the file name. Then the stored service intent starts the draft.
 */
package com.branezo.inky_secure;

import android.content.Intent;
import android.util.Log;

import com.branezo.inky_secure.composer.AttachmentListener;
import com.branezo.inky_secure.composer.OutgoingMessage;
import com.branezo.inky_secure.msg.Attachment;
import com.branezo.inky_secure.msg.AttachmentState;

import java.io.File;

class SharedAttachmentListener implements AttachmentListener {
    final InboxPage page;
    final Intent intent;
    final OutgoingMessage message;

    SharedAttachmentListener(InboxPage page, OutgoingMessage message, Intent intent) {
        this.page = page;
        this.message = message;
        this.intent = intent;
    }

    @Override
    public void onError(int error) {
        this.page.runOnUiThread(new SharedAttachmentErrorRunnable(this, error));
    }

    @Override
    public void onAttachmentReady(File file, String fileName, long size) {
        if(file == null) {
            Log.e("AttachmentStatusListener", "Error copying attachment file");
            this.page.runOnUiThread(new SharedAttachmentErrorRunnable(this, R.string.attachment_copy_failed));
            return;
        }

        // An existing subject is kept; only a null one is filled from the attachment_subject
        // string with the file name.
        if(this.message.subject == null) {
            this.message.subject = this.page.getString(R.string.attachment_subject, new Object[]{fileName});
        }

        // All attachment fields are set here, before the service start is posted to the UI thread.
        Attachment attachment = this.message.newAttachment();
        attachment.size = size;
        attachment.fileName = fileName;
        attachment.adapter = AttachmentState.QUEUE_FOR_SEND;
        attachment.localPath = file.getAbsolutePath();
        this.page.runOnUiThread(new SharedDraftStartRunnable(this));
    }
}
