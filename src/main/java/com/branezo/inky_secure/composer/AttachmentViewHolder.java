/*
 * Views and bound position of one attachment row, tagged on row and icon.
 */
package com.branezo.inky_secure.composer;

import android.widget.ImageView;
import android.widget.TextView;

final class AttachmentViewHolder {
    public TextView nameView;
    public ImageView iconView;
    public int position;
    final AttachmentAdapter adapter;

    AttachmentViewHolder(AttachmentAdapter a) { adapter = a; }
}
