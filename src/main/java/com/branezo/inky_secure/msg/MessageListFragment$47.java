package com.branezo.inky_secure.msg;

import android.view.View;

class MessageListFragment$47 implements View.OnClickListener {
    final MessageListFragment owner;

    MessageListFragment$47(MessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Closes the overflow popup and does nothing else.
        owner.overflowPopup.dismiss();
    }
}
