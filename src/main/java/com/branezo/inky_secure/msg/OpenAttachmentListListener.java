/*
 * Opens the attachment list screen for the fragment's current message, passing its GUID and
 * marking the attachments as incoming.
 */
package com.branezo.inky_secure.msg;

import android.content.Intent;
import android.view.View;

import com.branezo.inky_secure.composer.AttachmentList;
import com.branezo.inky_secure.composer.AttachmentType;

class OpenAttachmentListListener implements View.OnClickListener
{
    final MessageFragment fragment;

    OpenAttachmentListListener(MessageFragment mf)
    {
        fragment = mf;
    }

    @Override
    public void onClick(View v)
    {
        // The inbox page serves as the Intent's context, while the activity is started through the
        // fragment.
        Intent intent = new Intent(fragment.inboxPage, AttachmentList.class);
        intent.putExtra("MessageGUID", fragment.messageGuid);
        intent.putExtra("Type", AttachmentType.INCOMING);
        fragment.startActivity(intent);
    }
}
