package com.branezo.inky_secure.composer;

/**
 * address is the main line and name the secondary one. name is empty for the typed-text entry.
 */
public class AddressSuggestion {

    public String address;
    public String name;

    public AddressSuggestion(String name, String address) {
        this.address = address;
        this.name = name;
    }
}
