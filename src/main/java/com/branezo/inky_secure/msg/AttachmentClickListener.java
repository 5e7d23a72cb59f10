/*
 * Handles a click on a control whose tag holds an attachment row. Attachments that are ready to
 * view are requested for viewing, and every other state goes through the download-or-open path.
 */
package com.branezo.inky_secure.msg;

import android.view.View;
import android.widget.RelativeLayout;

class AttachmentClickListener implements View.OnClickListener {

    final MessageFragment owner;

    AttachmentClickListener(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // There are two tag hops: the clicked view's tag is the row layout, and the row's own tag
        // is its Attachment.
        RelativeLayout sender = (RelativeLayout) view.getTag();
        Attachment item = (Attachment) sender.getTag();
        if (item.adapter == AttachmentState.READY_TO_VIEW)
            owner.requestAttachment(item.status, true);
        else
            owner.downloadOrOpenAttachment(sender);
    }
}
