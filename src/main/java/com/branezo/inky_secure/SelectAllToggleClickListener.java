/*
 * Toggles selection in the shared message list. When every item is selected, the click clears the
 * selection; otherwise it selects all. Without a fragment it does nothing.
 */
package com.branezo.inky_secure;

import android.view.View;

class SelectAllToggleClickListener implements View.OnClickListener {
    final InboxPage page;

    SelectAllToggleClickListener(InboxPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        if(InboxPage.messageListFragment == null) {
            return;
        }

        if(InboxPage.messageListFragment.isAllSelected()) {
            InboxPage.messageListFragment.clearSelection();
            return;
        }

        InboxPage.messageListFragment.selectAll();
    }
}
