/*
 * Same behaviour as the other search toggle: a click calls the fragment's toggleSearchKeyboard.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

class SearchToggleClickListener2 implements View.OnClickListener {
    final MessageListFragment owner;

    SearchToggleClickListener2(MessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.toggleSearchKeyboard();
    }
}
