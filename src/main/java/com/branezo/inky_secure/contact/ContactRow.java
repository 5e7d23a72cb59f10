/*
 * Pairs a row's kind with the entry it edits: a VCardUrl for EMAIL, a VCardPhone for PHONE.
 */
package com.branezo.inky_secure.contact;

class ContactRow {
    final ContactFragment owner;
    public ContactType kind;
    public Object item;

    public ContactRow(ContactFragment f, ContactType t, Object i) {
        owner = f;
        item = i;
        kind = t;
    }
}
