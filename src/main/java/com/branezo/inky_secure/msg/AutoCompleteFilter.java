/*
 * Runs on the Filter's worker thread: it takes the comma-separated entry under the text view's
 * cursor, sends it as an address lookup, and blocks until the asynchronous reply arrives or
 * stalls. Each lookup gets a new id from the adapter's static requestId. The reply callback stores
 * its list in adapter.suggestions only if its id is still the latest, then decrements the shared
 * pending counter. publishResults, on the UI thread, refills the adapter from adapter.suggestions.
 */
package com.branezo.inky_secure.msg;

import android.util.Log;
import android.widget.Filter;

import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.composer.AddressSuggestion;
import com.branezo.inky_secure.core.ResultListener;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Helper class to make address suggestion requests (async) and blocks until complete. Provides
 * results to the {@link AutoCompleteListAdapter}.
 */
class AutoCompleteFilter extends Filter {
    /** The adapter. */
    final AutoCompleteListAdapter adapter;

    /** Indicates the pending status. */
    volatile int pending;

    /** Indicates the last pending count. */
    private int lastPending;

    /**
     * Instantiates a new AutoCompleteFilter.
     * @param autoCompleteListAdapter the autocomplete list adapter
     */
    AutoCompleteFilter(AutoCompleteListAdapter autoCompleteListAdapter) {
        this.adapter = autoCompleteListAdapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence prefix) {
        FilterResults results = null;

        // A null prefix or a disabled adapter yields null results, which publishResults treats as
        // no suggestions.
        if (prefix == null)
            return null;

        if (!this.adapter.enabled)
            return null;

        try {
            final String pre = prefix.toString();

            // get current word where cursor is
            int sel = this.adapter.textView.getSelectionStart();
            // a is just after the last comma before the cursor, and b is the next comma at or
            // after it. For "ann,bob,cy" with the cursor at 6, a = 4 and b = 7, giving "bob"; with
            // no later comma, b is the text end.
            int a = 0;
            if (sel != 0)
                a = pre.lastIndexOf(',', sel - 1) + 1;
            int b = pre.indexOf(',', sel);
            if (b == -1)
                b = pre.length();

            String item = this.adapter.textView.getText().toString().subSequence(a, b).toString();

            // require at least two chars
            if (item.trim().length() < 2)
                return null;

            // pending is raised before the request is sent, so the wait loop sees it non-zero
            // until the reply arrives; the callback's decrement takes the same lock.
            synchronized (this) {
                this.pending++;
            }
            InkyInterfaceService.getDispatcher().requestAutoComplete(
                    Integer.toString(++AutoCompleteListAdapter.requestId), item,
                    new ResultListener() {
                        @Override
                        public void onResultReady(int from, boolean iscanceled,
                                ArrayList<AddressSuggestion> values) {
                            // Replies to older or cancelled requests still decrement pending but
                            // leave the suggestions untouched.
                            if (from == AutoCompleteListAdapter.requestId && !iscanceled) {
                                adapter.suggestions = values;
                            }
                            synchronized (AutoCompleteFilter.this) {
                                pending--;
                            }
                        }
                    });

            this.lastPending = this.pending;
            int count = 0;
            // Polls every 1500 microseconds, and count resets whenever pending changes. The loop
            // ends once pending is 0, or after 399 polls without a change, about 0.6 s.
            while (this.pending != 0 && ++count < 400) {
                // performs a delay
                TimeUnit.MICROSECONDS.sleep(1500);
                if (this.pending != this.lastPending) {
                    this.lastPending = this.pending;
                    count = 0;
                }
            }
            results = new FilterResults();
            results.values = this.adapter.suggestions;
            try {
                if (this.adapter.suggestions == null)
                    results.count = 0;
                else
                    results.count = this.adapter.suggestions.size();
            } catch (Exception e) {
                Log.e("AutoCompleteListAdapter::performFiltering", e.toString());
            }
        } catch (InterruptedException e) {
            // interrupted while waiting: no results
        } catch (Exception ex) {
            Log.e("AutoCompleteListAdapter::performFiltering", ex.toString());
        }

        return results;
    }

    @Override
    protected void publishResults(CharSequence prefix, FilterResults results) {
        // Clearing first means a disabled adapter or empty results leave the dropdown empty.
        this.adapter.clear();
        if (!this.adapter.enabled)
            return;

        if (results != null && results.count > 0 && results.values != null) {
            @SuppressWarnings("unchecked")
            final ArrayList<AddressSuggestion> list = (ArrayList<AddressSuggestion>) results.values;
            for (AddressSuggestion item : list)
                this.adapter.add(item);
        }
    }
}
