/*
 * Receives one autocomplete reply. Matches are appended only when the reply's job id equals the
 * current requestCounter and there was no error. The filter's pending count is always decremented,
 * so its wait loop can end.
 */
package com.branezo.inky_secure.composer;

import com.branezo.inky_secure.core.ResultListener;

import java.util.ArrayList;

class SuggestionResultListener implements ResultListener {

    final ArrayList matches;
    final SuggestionFilter filter;

    SuggestionResultListener(SuggestionFilter filter, ArrayList matches) {
        this.filter = filter;
        this.matches = matches;
    }

    @Override
    public void onResultReady(int jobId, boolean wasError, ArrayList<AddressSuggestion> suggestions) {
        // If request 3 is sent and typing then raises the counter to 4, the reply for job 3 adds
        // nothing.
        if(jobId == SuggestionAdapter.requestCounter && !wasError)
            matches.addAll(suggestions);
        // The decrement runs even for stale or failed replies; otherwise the filter would wait out
        // its full poll.
        synchronized (this.filter) {
            --this.filter.pendingRequests;
        }
    }
}
