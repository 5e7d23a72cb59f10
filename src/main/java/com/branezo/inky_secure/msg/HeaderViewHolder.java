/*
 * Caches a section header's label view, stored as the row's tag so recycled rows skip the lookup.
 */
package com.branezo.inky_secure.msg;

import android.widget.TextView;

class HeaderViewHolder {
    final MessageHeaderAdapter adapter;

    public TextView label;

    HeaderViewHolder(MessageHeaderAdapter adapter) {
        this.adapter = adapter;
    }
}
