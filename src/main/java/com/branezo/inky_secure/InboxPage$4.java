package com.branezo.inky_secure;

import android.view.View;

class InboxPage$4 implements View.OnClickListener {
    final InboxPage page;

    InboxPage$4(InboxPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        // A click starts a new draft through the owning page.
        this.page.startNewDraft();
    }
}
