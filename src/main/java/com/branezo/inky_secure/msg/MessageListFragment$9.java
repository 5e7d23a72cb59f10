package com.branezo.inky_secure.msg;

import android.view.View;

class MessageListFragment$9 implements View.OnClickListener {
    final MessageListFragment owner;

    MessageListFragment$9(MessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Sets the forwarded filter query, then closes the overflow popup.
        owner.setQuery("is:forwarded");
        owner.overflowPopup.dismiss();
    }
}
