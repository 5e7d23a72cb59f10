/*
 * Forwards a tap on a row's more control to the adapter's listener, passing the Integer message id
 * from the view's tag. It does nothing without a listener.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

class MoreClickListener implements View.OnClickListener {
    final MessageHeaderAdapter adapter;

    MoreClickListener(MessageHeaderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        if (adapter.listener == null)
            return;

        adapter.listener.onMoreClicked(((Integer)v.getTag()));
    }
}
