package com.branezo.inky_secure.msg;

import android.view.View;

class FlaggedFilterClickListener implements View.OnClickListener {
    final MessageListFragment owner;
    FlaggedFilterClickListener(MessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Sets the flagged filter query, then closes the sort popup.
        owner.setQuery("is:flagged");
        owner.sortPopup.dismiss();
    }
}
