/*
 * Pairs a number with its PhoneType2; owner is fixed at construction, while number and type stay
 * public and writable.
 */
package com.branezo.inky_secure.contact;

/**
 * One phone number of a VCard2.
 */
class PhoneEntry {
    final VCard2 owner;
    public PhoneType2 type;
    public String number;
    public PhoneEntry(VCard2 owner, String number, PhoneType2 type){
        this.owner = owner;
        this.number = number;
        this.type = type;
    }
}
