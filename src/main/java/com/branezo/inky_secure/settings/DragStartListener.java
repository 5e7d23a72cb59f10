/*
 * Receives the holder whose drag should begin, as forwarded by AliasAdapter.
 */
package com.branezo.inky_secure.settings;

import android.support.v7.widget.RecyclerView;

interface DragStartListener
{
    void onDragStart(RecyclerView.ViewHolder holder);
}
