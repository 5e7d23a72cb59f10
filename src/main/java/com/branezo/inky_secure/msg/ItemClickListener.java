/*
 * A normal tap on an attachment row turns the fragment's view mode off and then starts the
 * download or open. The clicked view itself must be the row layout.
 */
package com.branezo.inky_secure.msg;

import android.view.View;
import android.widget.RelativeLayout;

class ItemClickListener implements View.OnClickListener {

    final MessageFragment owner;

    ItemClickListener(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.viewMode = false;
        owner.downloadOrOpenAttachment((RelativeLayout) view);
    }
}
