/*
 * Implemented by the hosting activity to hear that a contact was edited or deleted.
 */
package com.branezo.inky_secure.contact;

public interface ContactUpdateListener {
    public void onContactUpdated(int CID);
    public void onContactDeleted(int CID);
}
