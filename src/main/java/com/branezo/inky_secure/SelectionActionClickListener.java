/*
 * Tapping the view runs the selection action of the message list fragment that InboxPage holds in
 * a static field.
 */
package com.branezo.inky_secure;

import android.view.View;

class SelectionActionClickListener implements View.OnClickListener {
    final InboxPage page;

    SelectionActionClickListener(InboxPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        // Ignored while no such fragment exists.
        if(InboxPage.messageListFragment == null) {
            return;
        }

        InboxPage.messageListFragment.performSelectionAction();
    }
}
