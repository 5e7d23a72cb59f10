package com.branezo.inky_secure.settings;

import android.support.v7.widget.RecyclerView;

public interface AliasListener
{
    /**
     * Callbacks from alias rows: add, edit and delete clicks, reordering, and the start of a drag.
     */
    void onAddClicked();
    void onEditClicked(int position);
    void onDeleteClicked(int position);
    void onItemMoved(int fromPosition, int toPosition);
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
