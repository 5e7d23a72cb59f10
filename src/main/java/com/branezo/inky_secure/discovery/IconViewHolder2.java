/*
 * Holds a row's ImageView and the entry last bound to it; IconListAdapter2's click handler reads
 * both.
 */
package com.branezo.inky_secure.discovery;

import android.widget.ImageView;

import java.util.Map;

class IconViewHolder2 {
    final IconListAdapter2 adapter;
    Map.Entry<String, Integer> entry;
    ImageView icon;

    IconViewHolder2(IconListAdapter2 adapter) {
        this.adapter = adapter;
    }
}
