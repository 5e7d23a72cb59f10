/*
 * Hands a selected index to the active core view as its limit and sends the view request again;
 * this applies only in dual-pane layout with a mail-namespace view.
 */
package com.branezo.inky_secure;

import com.branezo.inky_secure.core.CoreView;
import com.branezo.inky_secure.msg.IndexListener;

class MailViewIndexListener implements IndexListener {
    final InboxPage page;

    MailViewIndexListener(InboxPage page) {
        this.page = page;
    }

    @Override
    public void onIndexSelected(int index) {
        if(InboxPage.dualPane) {
            CoreView view = CoreView.getActiveView();
            if(CoreView.mailNamespace.equals(view.getNamespace())) {
                view.setLimit(index);
                view.sendViewRequest(false, true, true);
            }
        }

    }
}
