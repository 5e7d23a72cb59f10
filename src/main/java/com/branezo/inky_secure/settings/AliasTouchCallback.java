/*
 * ItemTouchHelper callback for the alias list. It allows drag-only reordering, refuses drops that
 * would involve the add row, and passes each accepted move to the AliasListener.
 */
package com.branezo.inky_secure.settings;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;

public class AliasTouchCallback extends ItemTouchHelper.Callback
{
    @SuppressWarnings("unused") private static final String LOG_TAG = "AliasEditorITHCallback";

    private AliasListener listener;

    AliasTouchCallback(@NonNull final AliasListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean isItemViewSwipeEnabled()
    {
        return false;
    }

    @Override
    public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder)
    {
        // 3 is ItemTouchHelper.UP | DOWN, so drags are vertical only; the 0 disables swiping in
        // every direction.
        return(makeMovementFlags(3, 0));
    }

    @Override
    public boolean isLongPressDragEnabled()
    {
        // Long-press dragging is enabled in addition to drags started from the drag handle.
        return(true);
    }

    @Override
    public boolean onMove(
            final RecyclerView recyclerView,
            final RecyclerView.ViewHolder source,
            final RecyclerView.ViewHolder target)
    {
        // A move between different row types, or onto position 0, is refused, so the add row
        // always stays first.
        if(source.getItemViewType() != target.getItemViewType() || target.getAdapterPosition() == 0)
        {
            return(false);
        }
        Log.e(LOG_TAG, "onMove: " + source.getAdapterPosition() + " to " + target.getAdapterPosition());
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return(true);
    }

    /**
     * Empty because swiping is disabled above.
     */
    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int swipeDir)
    {
    }
}
