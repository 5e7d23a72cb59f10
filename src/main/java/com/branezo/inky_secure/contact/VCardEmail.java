/*
 * Holds one email address and its type, tied to the VCard2 that deduplicates and serialises it.
 */
package com.branezo.inky_secure.contact;

class VCardEmail {
    final VCard2 owner;
    public AddressType2 type;
    public String value;
    public VCardEmail(VCard2 owner, String value, AddressType2 type){
        this.owner = owner;
        this.type = AddressType2.HOME;
        this.value = value;
        this.type = type;
    }
}
