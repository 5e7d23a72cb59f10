/*
 * Handles a click on the filter bar by handing the fragment's current search scope to its list
 * action listener; nothing happens when no listener is set.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

import com.branezo.inky_secure.InboxPage;

class FilterBarClickListener implements View.OnClickListener {
    final MessageListFragment owner;
    FilterBarClickListener(MessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view)
    {
        if (owner.listActionListener != null) {

            // Mailbox scope reopens results for the owner's mailbox, and account scope resubmits
            // the search for the owner's account and folder; any other scope is ignored.
            if (owner.filterViewType == SearchScope.SEARCH_AND_MAILBOX) {
                owner.listActionListener.onResults(owner.mailbox, InboxPage.isDualPane(), false, null);
            } else if (owner.filterViewType == SearchScope.SEARCH_AND_ACCOUNT) {
                owner.listActionListener.onSearchSubmitted(owner.accountUuid, owner.folderUuid, InboxPage.isDualPane());
            }
        }
    }
}
