package com.branezo.inky_secure.discovery;

import android.widget.ImageView;

import java.util.Map;

// Holds the entry and icon view of one icon cell
////////////////////////////////////////////////////////////////////////
class IconViewHolder {
    final IconListAdapter adapter;
    /**
     * Reassigned on every getView, so it names the entry currently in the cell.
     */
    Map.Entry<String, Integer> entry;
    ImageView iconView;

    IconViewHolder(IconListAdapter adapter) {
        this.adapter = adapter;
    }
}
