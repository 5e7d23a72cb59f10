/*
 * On click, turns off edit mode in the shared message list fragment, and does nothing when that
 * static fragment is still null.
 */
package com.branezo.inky_secure;

import android.view.View;

class EditModeCloseClickListener implements View.OnClickListener {
    final InboxPage page;

    EditModeCloseClickListener(InboxPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        if(InboxPage.messageListFragment == null) {
            return;
        }

        InboxPage.messageListFragment.setEditMode(false);
    }
}
