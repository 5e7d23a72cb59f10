/*
 * Starts a download or open of an attachment row, but only while the row's Attachment is in the
 * READY_TO_GET state; a click in any other state is ignored.
 */
package com.branezo.inky_secure.msg;

import android.view.View;
import android.widget.RelativeLayout;

class AttachmentGetClickListener implements View.OnClickListener {

    final MessageFragment owner;

    AttachmentGetClickListener(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // The clicked view's tag is the row layout, and the row's tag is its Attachment.
        RelativeLayout sender = (RelativeLayout) view.getTag();
        Attachment item = (Attachment) sender.getTag();
        if (item.adapter == AttachmentState.READY_TO_GET)
            owner.downloadOrOpenAttachment(sender);
    }
}
