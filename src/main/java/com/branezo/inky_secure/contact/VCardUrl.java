/*
 * One online address of a VCard, with its kind, a label and a fixed reference to its owning card.
 */
package com.branezo.inky_secure.contact;

public class VCardUrl {
    public final VCard owner;
    public String label;
    public AddressType type;
    public String address;

    public VCardUrl (VCard parent) {
        this.owner=parent;
    }
}
