/*
 * Applies changes to a mail folder view's settings to the active core view: the item limit, the
 * basis key and the criterion key. Each change is applied only in dual-pane layout and only when
 * the active view is in the mail namespace. After the new value is set, the view request is sent
 * again.
 */
package com.branezo.inky_secure;

import com.branezo.inky_secure.core.CoreView;
import com.branezo.inky_secure.msg.SettingsListener;

class FolderViewSettingsListener implements SettingsListener {
    final InboxPage page;

    FolderViewSettingsListener(InboxPage page) {
        this.page = page;
    }

    @Override
    public void onLimitChanged(int limit) {
        if(InboxPage.dualPane) {
            CoreView view = CoreView.getActiveView();
            if(CoreView.mailNamespace.equals(view.getNamespace())) {
                view.setLimit(limit);
                // A true result puts the message list into its loading state; a false one
                // refreshes the list with what it already holds.
                if(view.sendViewRequest(true, true, true)) {
                    InboxPage.messageListFragment.showLoading();
                }
                else {
                    InboxPage.messageListFragment.refreshList();
                }
            }
        }
    }

    @Override
    public void onBasisChanged(String basisKey) {
        if(InboxPage.dualPane) {
            CoreView view = CoreView.getActiveView();
            if(CoreView.mailNamespace.equals(view.getNamespace())) {
                view.setBasisKey(basisKey);
                // Unlike a limit change, the first flag is false here and the result is ignored,
                // so the message list is not touched directly.
                view.sendViewRequest(false, true, true);
            }
        }

    }

    @Override
    public void onCriterionChanged(String criterionKey) {
        if(InboxPage.dualPane) {
            CoreView view = CoreView.getActiveView();
            if(CoreView.mailNamespace.equals(view.getNamespace())) {
                view.setCriterionKey(criterionKey);
                // Same request flags as a basis change, so a new criterion also leaves the message
                // list untouched here.
                view.sendViewRequest(false, true, true);
            }
        }

    }
}
