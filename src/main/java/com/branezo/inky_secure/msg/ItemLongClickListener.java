/*
 * The long-press counterpart of the tap handler: it turns view mode on before downloading or
 * opening the row. The clicked view must be the row layout.
 */
package com.branezo.inky_secure.msg;

import android.view.View;
import android.widget.RelativeLayout;

class ItemLongClickListener implements View.OnLongClickListener {

    final MessageFragment owner;

    ItemLongClickListener(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onLongClick(View view) {
        owner.viewMode = true;
        owner.downloadOrOpenAttachment((RelativeLayout) view);
        // Returning true consumes the long press.
        return true;
    }
}
