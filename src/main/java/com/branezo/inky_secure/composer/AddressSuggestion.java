package com.branezo.inky_secure.composer;

/**
 * address is the main line and label the secondary one. label is empty for the typed-text entry.
 */
public class AddressSuggestion {

    public String address;
    public String label;

    public AddressSuggestion(String address, String label) {
        this.address = address;
        this.label = label;
    }
}
