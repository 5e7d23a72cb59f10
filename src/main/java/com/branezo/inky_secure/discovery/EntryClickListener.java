/*
 * Receives the integer id and the name of a clicked list entry.
 */
package com.branezo.inky_secure.discovery;

public interface EntryClickListener {
    void onEntryClicked(int id, String name);
}
