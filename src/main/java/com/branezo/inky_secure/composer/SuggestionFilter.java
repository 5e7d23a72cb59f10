package com.branezo.inky_secure.composer;

import android.util.Log;
import android.widget.Filter;

import com.branezo.inky_secure.InkyInterfaceService;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The Filter base class runs performFiltering on a worker thread and publishResults on the UI
 * thread.
 */
class SuggestionFilter extends Filter {
    final SuggestionAdapter adapter;

    /**
     * Incremented per request here and decremented in SuggestionResultListener, whether or not the
     * reply is an error.
     */
    volatile int pendingRequests;

    SuggestionFilter(SuggestionAdapter a) {
        super();

        adapter = a;
    }

    @Override
    protected Filter.FilterResults performFiltering(CharSequence constraint) {
        // A null result still reaches publishResults, which then leaves the list empty.
        FilterResults result = null;
        String query;

        if (constraint == null) return result;

        if(!adapter.filterEnabled) return result;

        try {
            query = constraint.toString();

            // Don't make pointless requests for a blank, space-only string
            if(query.trim().length() < 1) return result;

            synchronized (this) {
                pendingRequests++;
            }
            ArrayList<AddressSuggestion> matches = new ArrayList<>();

            // A newer query raises the counter, so this request's result is discarded.
            int requestNumber = ++SuggestionAdapter.requestCounter;
            InkyInterfaceService.getDispatcher().requestAutoComplete(Integer.toString(requestNumber), query, new SuggestionResultListener(this, matches));

            // Poll for a short while to give the request a chance to return;
            // the wait restarts whenever the pending count changes
            int lastPendingCount = pendingRequests;
            int waits = 0;
            // Each wait is 1500 µs. At most 399 waits run, about 0.6 s, and the count restarts
            // whenever the pending count changes.
            while(pendingRequests != 0 && ++waits < 400) {
                TimeUnit.MICROSECONDS.sleep(1500);
                if(pendingRequests != lastPendingCount) {
                    waits = 0;
                    lastPendingCount = pendingRequests;
                }
            }

            // Only the newest request produces results. Superseded or interrupted requests return
            // null.
            if(SuggestionAdapter.requestCounter == requestNumber) {
                result = new FilterResults();
                result.values = new ArrayList<>();

                // The typed text is always offered last, with an empty name, even when nothing
                // matched or the wait ran out.
                // A copy is published, so late replies still appending to matches do not reach it.
                ArrayList<AddressSuggestion> published = new ArrayList<>(matches);
                published.add(new AddressSuggestion("", constraint.toString()));
                result.count = published.size();
                result.values = published;
            }
        }
        catch(InterruptedException ie) { }
        catch(Exception e) {
            Log.e("AutoCompleteListAdapter::performFiltering", e.toString());
        }

        return result;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // The list is cleared first, so a disabled filter or empty results leave no stale
        // suggestions.
        adapter.clear();

        if(!adapter.filterEnabled) return;
        if(results == null) return;
        if(results.count < 1) return;
        if(results.values == null) return;

        @SuppressWarnings("unchecked")
        ArrayList<AddressSuggestion> values = (ArrayList<AddressSuggestion>) results.values;
        for(AddressSuggestion suggestion : values)
            adapter.add(suggestion);
    }
}
