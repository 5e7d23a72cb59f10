package com.branezo.inky_secure;

import android.view.View;

class InboxPage$17 implements View.OnClickListener {
    final InboxPage page;

    InboxPage$17(InboxPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        // Does nothing while no message list fragment exists, avoiding a null dereference.
        if(InboxPage.messageListFragment == null) {
            return;
        }

        InboxPage.messageListFragment.performSelectionAction();
    }
}
