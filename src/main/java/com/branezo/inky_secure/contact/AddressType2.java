package com.branezo.inky_secure.contact;

/**
 * Type of an imported device email, named as the vCard EMAIL TYPE it is written as. Any type
 * without its own constant becomes OTHER, so fromValue never returns null.
 */
public enum AddressType2 {
    HOME, WORK, OTHER;

    /**
     * Maps a ContactsContract Email.TYPE value (1 home, 2 work).
     */
    public static AddressType2 fromValue(int value) {
        return value == 1 ? HOME : value == 2 ? WORK : OTHER;
    }
}
