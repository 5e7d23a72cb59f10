package com.branezo.inky_secure.msg;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Class which defines an Address Suggestion Item View.
 */
class ViewHolder2 {

    /** The outer scope. */
    final AutoCompleteListAdapter adapter;

    /** Container view for the title. */
    public LinearLayout container;

    /** Title view value (Name). */
    public TextView title;

    /** Sub-title view value (Address). */
    public TextView subtitle;

    /**
     * Instantiates a new ViewHolder2.
     * @param autoCompleteListAdapter the autocompleteListAdapter
     */
    ViewHolder2(AutoCompleteListAdapter autoCompleteListAdapter) {
        // Caches a row's views. It is stored as the row tag in AutoCompleteListAdapter.getView so
        // recycled rows skip the lookups.
        adapter = autoCompleteListAdapter;
    }

}
