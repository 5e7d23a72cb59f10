/*
 * Forwards a tap on a message row's archive control to the adapter's listener, passing the Integer
 * message id stored as the view's tag. It does nothing when no listener is set.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

class ArchiveClickListener implements View.OnClickListener {
    final MessageHeaderAdapter adapter;

    ArchiveClickListener(MessageHeaderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        if (adapter.listener == null)
            return;

        adapter.listener.onArchiveClicked(((Integer)v.getTag()));
    }
}
