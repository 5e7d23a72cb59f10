package com.branezo.inky_secure;

import android.view.View;

class InboxPage$2 implements View.OnClickListener {
    final InboxPage page;

    InboxPage$2(InboxPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        // Leaves edit mode; does nothing if the message list fragment is absent.
        if(InboxPage.messageListFragment == null) {
            return;
        }

        InboxPage.messageListFragment.setEditMode(false);
    }
}
