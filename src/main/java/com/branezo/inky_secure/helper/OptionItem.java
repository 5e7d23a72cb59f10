package com.branezo.inky_secure.helper;

/**
 * One spinner entry of a SpinnerKeyAdapter: a key, the name shown for it and whether it is checked.
 */
public class OptionItem {
    private final String key;
    private final String name;
    public boolean checked;

    public OptionItem(String key, String name, boolean checked) {
        this.key = key;
        this.name = name;
        this.checked = checked;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return name;
    }
}
