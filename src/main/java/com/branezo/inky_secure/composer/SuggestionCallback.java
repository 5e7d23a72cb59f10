/*
 * Single-method callback handed the chosen address as a plain string.
 */
package com.branezo.inky_secure.composer;

interface SuggestionCallback {
    void onSelected(String address);
}
