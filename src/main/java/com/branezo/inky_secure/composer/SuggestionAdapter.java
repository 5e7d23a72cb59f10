/*
 * Feeds address suggestions to an AutoCompleteTextView. The view asks getFilter for the single
 * SuggestionFilter built with this adapter. That filter clears the adapter and refills it with
 * AddressSuggestion items. getView binds each item's address and name into a recycled
 * autocomplete_row layout.
 */
package com.branezo.inky_secure.composer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branezo.inky_secure.R;

import java.util.ArrayList;

public class SuggestionAdapter extends ArrayAdapter<AddressSuggestion> {

    /**
     * Static, so one counter is shared by every adapter. It holds the newest request number, and
     * replies whose job id differs from it are dropped.
     */
    static int requestCounter = 0;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Created once per adapter, so every getFilter call returns the same filter and its
     * pendingRequests count.
     */
    private SuggestionFilter suggestionFilter = new SuggestionFilter(this);
    private ArrayList<AddressSuggestion> suggestions;
    private AutoCompleteTextView autoCompleteView;
    /**
     * Read by the filter. When false, no query is sent and publishing clears the list without
     * adding items.
     */
    boolean filterEnabled;

    public SuggestionAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public AutoCompleteTextView getAutoCompleteView() {
        return autoCompleteView;
    }

    public void setAutoCompleteView(AutoCompleteTextView v) {
        autoCompleteView = v;
    }

    public void setFilterEnabled(boolean value) {
        this.filterEnabled = value;
    }

    @Override
    public Filter getFilter() {
        return suggestionFilter;
    }

    /**
     * The typed-text entry has an empty name, so its label line shows blank.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AddressSuggestion suggestion = getItem(position);

        // Inflated with the parent for layout params but not attached; a holder is built only for
        // new rows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.autocomplete_row, parent, false);
            SuggestionViewHolder holder = new SuggestionViewHolder(this);
            holder.addressView = (TextView) convertView.findViewById(R.id.lblEmail);
            holder.container = (LinearLayout) convertView.findViewById(R.id.llAutocompleteRow);
            holder.labelView = (TextView) convertView.findViewById(R.id.lblEmailLabel);
            convertView.setTag(holder);
        }

        // Recycled rows reuse the stored holder, so findViewById runs once per row view.
        SuggestionViewHolder holder = (SuggestionViewHolder) convertView.getTag();
        holder.addressView.setText(suggestion.address);
        holder.labelView.setText(suggestion.name);

        return convertView;
    }
}
