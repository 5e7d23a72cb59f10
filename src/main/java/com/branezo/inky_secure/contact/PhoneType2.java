package com.branezo.inky_secure.contact;

/**
 * Type of an imported device phone number, named as the vCard TEL TYPE it is written as. Any type
 * without its own constant becomes VOICE, so fromValue never returns null.
 */
public enum PhoneType2 {
    HOME, CELL, WORK, FAX, PAGER, VOICE;

    /**
     * Maps a ContactsContract Phone.TYPE value (1 home, 2 mobile, 3 work, 4 and 5 fax, 6 pager).
     */
    public static PhoneType2 fromValue(int value) {
        return value == 1 ? HOME : value == 2 ? CELL : value == 3 ? WORK
                : value == 4 || value == 5 ? FAX : value == 6 ? PAGER : VOICE;
    }
}
