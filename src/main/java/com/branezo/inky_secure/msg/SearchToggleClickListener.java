/*
 * Forwards a click to the fragment's toggleSearchKeyboard, which decides whether the search
 * keyboard opens or closes.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

class SearchToggleClickListener implements View.OnClickListener {
    final MessageListFragment owner;

    SearchToggleClickListener(MessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.toggleSearchKeyboard();
    }
}
