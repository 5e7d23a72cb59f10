/*
 * Caches one discovery row's views so DiscoveryAdapter.getView can rebind a recycled row without
 * repeated findViewById calls.
 */
package com.branezo.inky_secure.discovery;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class DiscoveryViewHolder {
    final DiscoveryAdapter adapter;
    TextView titleView;
    ImageView leftIcon;
    ImageView rightIcon;
    TextView actionButton;
    View badge;

    DiscoveryViewHolder(DiscoveryAdapter adapter) {
        this.adapter = adapter;
    }
}
