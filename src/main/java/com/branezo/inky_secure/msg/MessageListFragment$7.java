package com.branezo.inky_secure.msg;

import android.view.View;

class MessageListFragment$7 implements View.OnClickListener {
    final MessageListFragment owner;
    MessageListFragment$7(MessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Sets the flagged filter query, then closes the sort popup.
        owner.setQuery("is:flagged");
        owner.sortPopup.dismiss();
    }
}
