/*
 * On click, asks the fragment to create a draft from its smart card.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {

    final MessageFragment owner;

    ReloadClickListener(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.createDraftFromSmartCard();
    }
}
