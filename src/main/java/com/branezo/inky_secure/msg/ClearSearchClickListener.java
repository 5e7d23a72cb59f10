/*
 * Forwards a click to the owning message list fragment's clearSearch, so the fragment decides what
 * clearing the search resets.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

class ClearSearchClickListener implements View.OnClickListener {
    final MessageListFragment owner;
    ClearSearchClickListener(MessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.clearSearch();
    }
}
