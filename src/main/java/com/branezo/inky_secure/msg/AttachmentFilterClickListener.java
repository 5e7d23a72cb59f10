package com.branezo.inky_secure.msg;

import android.view.View;

class AttachmentFilterClickListener implements View.OnClickListener {
    final MessageListFragment owner;
    AttachmentFilterClickListener(MessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Sets the attachment filter query, then closes the sort popup.
        owner.setQuery("has:attachment");
        owner.sortPopup.dismiss();
    }
}
