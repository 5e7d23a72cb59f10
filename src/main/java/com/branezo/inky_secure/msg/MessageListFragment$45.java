package com.branezo.inky_secure.msg;

import android.view.View;

class MessageListFragment$45 implements View.OnClickListener {
    final MessageListFragment owner;

    MessageListFragment$45(MessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // The only effect is toggling the search keyboard on the fragment.
        owner.toggleSearchKeyboard();
    }
}
