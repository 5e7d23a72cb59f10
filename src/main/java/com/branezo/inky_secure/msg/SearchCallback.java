/*
 * Callbacks for a search session: suggestions, query submission in chunks, result batches per
 * mailbox with an append flag and matching ids, and clearing.
 */
package com.branezo.inky_secure.msg;

import com.branezo.inky_secure.Mailbox;

import java.util.ArrayList;

public interface SearchCallback {
    void onSuggestionsReady(ArrayList<String> suggestions);
    void onSearchSubmitted(String searchId, String query, boolean isFirstChunk);
    void onResults(Mailbox mailbox, boolean appendMessages, boolean isLastChunk, ArrayList<String> matchGuids);
    void onSearchCleared();
}
