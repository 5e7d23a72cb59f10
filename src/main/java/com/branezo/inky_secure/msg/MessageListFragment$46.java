package com.branezo.inky_secure.msg;

import android.view.View;

class MessageListFragment$46 implements View.OnClickListener {
    final MessageListFragment owner;
    MessageListFragment$46(MessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Clears the current search through the owning fragment.
        owner.clearSearch();
    }
}
