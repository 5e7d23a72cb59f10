/*
 * Row click handler shared by all adapter rows: the action row reports an add with position 0,
 * while folder rows report their folder index through onItemClicked only outside selection mode;
 * without a listener nothing happens.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

class MessageRowClickListener implements View.OnClickListener {
    final MessageListAdapter adapter;

    MessageRowClickListener(MessageListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        if (((ViewHolder)v.getTag()).isAction && this.adapter.listener != null) {
            this.adapter.listener.onSelectionToggled(true, 0);
        } else if (!this.adapter.selectionMode && this.adapter.listener != null) {
            this.adapter.listener.onItemClicked(((ViewHolder)v.getTag()).position);
        }
    }
}
