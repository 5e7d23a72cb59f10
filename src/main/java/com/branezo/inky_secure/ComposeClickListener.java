/*
 * Handles a click by asking the inbox page to start a new draft; the clicked view itself is not
 * used.
 */
package com.branezo.inky_secure;

import android.view.View;

class ComposeClickListener implements View.OnClickListener {
    final InboxPage page;

    ComposeClickListener(InboxPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        this.page.startNewDraft();
    }
}
