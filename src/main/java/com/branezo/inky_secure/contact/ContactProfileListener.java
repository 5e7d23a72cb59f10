/*
 * Callback the host activity implements so that a tapped contact id opens that contact's profile.
 */
package com.branezo.inky_secure.contact;

public interface ContactProfileListener {
    public void showContactProfile(int contactID);
}
