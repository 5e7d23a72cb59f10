/*
 * Overflow popup entry that sets the owning list's query to "is:forwarded" and then dismisses that
 * popup.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

class ForwardedFilterClickListener implements View.OnClickListener {
    final MessageListFragment owner;

    ForwardedFilterClickListener(MessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.setQuery("is:forwarded");
        owner.overflowPopup.dismiss();
    }
}
