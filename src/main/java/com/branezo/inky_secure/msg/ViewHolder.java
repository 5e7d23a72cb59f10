/*
 * Cached row views plus the action flag and folder index that getView writes and
 * MessageRowClickListener reads.
 */
package com.branezo.inky_secure.msg;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    public TextView label;
    public ImageView icon;
    public boolean isAction;
    public int position;
    public View checkContainer;

    final MessageListAdapter adapter;

    ViewHolder(MessageListAdapter adapter) {
        super();
        this.adapter = adapter;
    }
}
