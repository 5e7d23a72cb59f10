/*
 * Forwards row taps to the adapter only for INCOMING lists, so outgoing rows react to icon taps
 * alone.
 */
package com.branezo.inky_secure.composer;

import android.view.View;

final class AttachmentRowClickListener implements View.OnClickListener {
    final AttachmentAdapter adapter;

    AttachmentRowClickListener(AttachmentAdapter a) { adapter = a; }

    @Override
    public void onClick(View v) {
        AttachmentViewHolder holder = (AttachmentViewHolder) v.getTag();
        if(adapter.type == AttachmentType.INCOMING)
            adapter.handleClick(holder, false);
    }
}
