/*
 * One phone number of a VCard, with its kind and a fixed reference to its owning card.
 */
package com.branezo.inky_secure.contact;

public class VCardPhone {
    public final VCard owner;
    public PhoneType type;
    public String number;

    public VCardPhone(VCard parent) {
        this.owner = parent;
    }
}
