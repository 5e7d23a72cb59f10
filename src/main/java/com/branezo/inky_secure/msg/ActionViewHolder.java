package com.branezo.inky_secure.msg;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one action row
 */
class ActionViewHolder
{
    ActionViewHolder(ActionAdapter adapter)
    {
        this.adapter = adapter;
    }

    public TextView text;
    public ImageView icon;

    /**
     * The adapter that created this row.
     */
    final ActionAdapter adapter;
}
