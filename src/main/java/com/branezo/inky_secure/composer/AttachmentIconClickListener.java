/*
 * Reads the holder tag set on the icon and reports an icon click to the adapter.
 */
package com.branezo.inky_secure.composer;

import android.view.View;

final class AttachmentIconClickListener implements View.OnClickListener {
    final AttachmentAdapter adapter;
    AttachmentIconClickListener(AttachmentAdapter adapter) { this.adapter = adapter; }

    @Override
    public void onClick(View v) {
        AttachmentViewHolder holder = (AttachmentViewHolder) v.getTag();
        adapter.handleClick(holder, true);
    }
}
