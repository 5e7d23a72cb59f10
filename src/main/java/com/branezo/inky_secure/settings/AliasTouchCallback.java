package com.branezo.inky_secure.settings;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;

/**
 * Forwards accepted moves to AliasListener.onItemMoved as adapter positions. AliasAdapter shifts
 * both by one before swapping.
 */
public class AliasTouchCallback extends ItemTouchHelper.Callback
{
    @SuppressWarnings("unused") private static final String LOG_TAG = "AliasEditorITHCallback";

    private AliasListener listener;

    /**
     * listener must not be null; every accepted move is passed to it.
     */
    AliasTouchCallback(@NonNull final AliasListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean c()
    {
        return false;
    }

    @Override
    public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder)
    {
        return(b(3, 0));
    }

    @Override
    public boolean b()
    {
        return(true);
    }

    @Override
    public boolean b(
            final RecyclerView recyclerView,
            final RecyclerView.ViewHolder source,
            final RecyclerView.ViewHolder target)
    {
        if(source.i() != target.i() || target.f() == 0)
        {
            return(false);
        }
        Log.e(LOG_TAG, "onMove: " + source.f() + " to " + target.f());
        listener.onItemMoved(source.f(), target.f());
        return(true);
    }

    @Override
    public void a(final RecyclerView.ViewHolder viewHolder, final int swipeDir)
    {
    }
}
