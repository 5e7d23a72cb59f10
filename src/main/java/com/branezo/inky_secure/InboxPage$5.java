package com.branezo.inky_secure;

import android.view.View;

class InboxPage$5 implements View.OnLongClickListener {
    final InboxPage page;

    InboxPage$5(InboxPage page) {
        this.page = page;
    }

    @Override
    public boolean onLongClick(View view) {
        this.page.showDraftList();
        // Returning true consumes the long press, so no click follows.
        return true;
    }
}
