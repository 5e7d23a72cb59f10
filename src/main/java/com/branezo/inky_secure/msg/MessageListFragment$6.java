package com.branezo.inky_secure.msg;

import android.view.View;

class MessageListFragment$6 implements View.OnClickListener {
    final MessageListFragment owner;
    MessageListFragment$6(MessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Sets the unread filter query, then closes the sort popup.
        owner.setQuery("is:unread");
        owner.sortPopup.dismiss();
    }
}
