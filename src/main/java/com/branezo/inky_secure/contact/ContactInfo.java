/*
 * Plain holder of a sender, an avatar ID and a selection flag.
 */
package com.branezo.inky_secure.contact;

public class ContactInfo {
    String sender;
    String avatarId;
    boolean selected;
}
