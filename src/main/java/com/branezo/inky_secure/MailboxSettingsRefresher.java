/*
 * Refresh hook that makes the inbox page reload its mailbox settings; it holds no state besides
 * the page.
 */
package com.branezo.inky_secure;

import com.branezo.inky_secure.msg.Refreshable;

class MailboxSettingsRefresher implements Refreshable {
    final InboxPage page;

    MailboxSettingsRefresher(InboxPage page) {
        super();
        this.page = page;
    }

    @Override
    public void refresh() {
        this.page.refreshMailboxSettings();
    }
}
