package com.branezo.inky_secure.msg;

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
import com.branezo.inky_secure.composer.AddressSuggestion;

import java.util.ArrayList;

/**
 * Class to provide auto-complete address suggestions.
 */
public class AutoCompleteListAdapter extends ArrayAdapter<AddressSuggestion> {

    /** The context. */
    private Context context;

    /** LayoutInflater. */
    private LayoutInflater inflater;

    /** Current associated textview. */
    AutoCompleteTextView textView;

    /** True if the address suggestions are enabled. */
    boolean enabled;

    /** The address suggestions filter. */
    private AutoCompleteFilter filter = new AutoCompleteFilter(this);

    /** Current list of address suggestions. */
    ArrayList<AddressSuggestion> suggestions;

    /** The current in-process request id. */
    static int requestId = 0;

    /**
     * Instantiates a new AutoCompleteListAdapter.
     * @param context the context
     * @param textViewResId the textview resource id
     */
    public AutoCompleteListAdapter(Context context, int textViewResId) {
        super(context, textViewResId);
        this.context = context;
        // The inflater is fetched once and reused for every row.
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Gets the textview.
     * @return the textview
     */
    public AutoCompleteTextView getTextView() {
        return textView;
    }

    /**
     * Sets the textview.
     * @param textView the textview
     */
    public void setTextView(AutoCompleteTextView textView) {
        // Must be set before filtering starts, because the filter reads the cursor position and
        // the text from this view.
        this.textView = textView;
    }

    /**
     * Sets the enabled flag (when true) the filter can operate.
     * @param enabled True if the filter can operate.
     */
    public void setEnabled(boolean enabled) {
        // The flag starts false, so the filter returns nothing and the list stays empty until this
        // is called with true.
        this.enabled = enabled;
    }

    @Override
    public Filter getFilter() {
        // The same filter instance is returned each time. Its pending count and the static
        // requestId, shared by all adapters, track the latest request.
        return this.filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder2 holder;
        final AddressSuggestion item = this.getItem(position);

        // Inflates only when no recycled row is given. A recycled row carries its ViewHolder2 in
        // its tag, so findViewById is skipped.
        if (row == null) {
            row = this.inflater.inflate(R.layout.composer_dropdown_item, parent, false);
            holder = new ViewHolder2(this);

            holder.title = (TextView) row.findViewById(R.id.nameText);
            holder.container = (LinearLayout) row.findViewById(R.id.nameContainer);
            holder.subtitle = (TextView) row.findViewById(R.id.addressText);

            row.setTag(holder);
        } else
            holder = (ViewHolder2) row.getTag();

        holder.title.setText(item.name);
        holder.subtitle.setText(item.address);

        return row;
    }

}
