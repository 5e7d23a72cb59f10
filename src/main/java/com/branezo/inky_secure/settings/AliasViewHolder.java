/*
 * Holds the views of one alias row and turns its touches into AliasListener calls with
 * header-adjusted indices. A click on the row at position 0 means add; any other row means edit at
 * position - 1. The delete button always passes position - 1, so the add row's button yields -1.
 * Pressing down on the drag handle asks the listener to start a drag.
 */
package com.branezo.inky_secure.settings;

import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branezo.inky_secure.R;

public class AliasViewHolder extends RecyclerView.ViewHolder
{
    protected TextView titleView;
    protected ImageView deleteButton;
    protected ImageView dragHandle;
    protected View editIndicator;
    /**
     * This field hides the base class's itemView and is set to the same view in the constructor.
     */
    protected View itemView;

    AliasListener listener;

    public void setListener(AliasListener listener)
    {
        this.listener = listener;
    }

    public AliasViewHolder(View itemView)
    {
        super(itemView);
        this.itemView = itemView;
        this.titleView = (TextView) itemView.findViewById(R.id.alias_name);
        this.deleteButton = (ImageView) this.itemView.findViewById(R.id.delete_button);
        this.dragHandle = (ImageView) this.itemView.findViewById(R.id.drag_indicator);
        this.editIndicator = this.itemView.findViewById( R.id.edit_indicator);

        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(listener != null)
                {
                    // If the holder has no adapter position, getAdapterPosition returns -1, so
                    // edit receives -2, which the adapter's index check rejects.
                    if(getAdapterPosition() == 0)
                        listener.onAddClicked();
                    else
                        listener.onEditClicked(getAdapterPosition() - 1);
                }
            }
        });

        this.deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(listener != null)
                    listener.onDeleteClicked(getAdapterPosition() - 1); // Take off one for the header
            }
        });

        this.dragHandle.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN && listener != null)
                    listener.onStartDrag(AliasViewHolder.this);
                // Returns false so the touch is not consumed, which leaves normal touch handling
                // in place.
                return false;
            }
        });
    }
}
