package com.branezo.inky_secure.msg;

import com.branezo.inky_secure.Mailbox;

/**
 * Class to provide a name for an item in a dropdown selection list.
 */
class NamedItem {
    /** The name of the value to show in the dropdown item. */
    public String name;
    /** The mailbox for which this dropdown item is showing. */
    public Mailbox folder;
    /** The outer scope. */
    final NamedItemOwner outer;

    /**
     * Instantiates a new named item.
     * @param namedItemOwner the named item owner
     */
    NamedItem(NamedItemOwner namedItemOwner) {
        this.outer = namedItemOwner;
    }

    /**
     * Lists that render items through toString show this name. A null name yields null.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
