package com.branezo.inky_secure.msg;

import android.view.View;

class UnreadFilterClickListener implements View.OnClickListener {
    final MessageListFragment owner;
    UnreadFilterClickListener(MessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Sets the unread filter query, then closes the sort popup.
        owner.setQuery("is:unread");
        owner.sortPopup.dismiss();
    }
}
