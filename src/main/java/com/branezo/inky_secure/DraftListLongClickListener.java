/*
 * Opens the inbox page's draft list on a long click and returns true, so Android treats the long
 * click as consumed and no plain click follows.
 */
package com.branezo.inky_secure;

import android.view.View;

class DraftListLongClickListener implements View.OnLongClickListener {
    final InboxPage page;

    DraftListLongClickListener(InboxPage page) {
        this.page = page;
    }

    @Override
    public boolean onLongClick(View view) {
        this.page.showDraftList();
        return true;
    }
}
