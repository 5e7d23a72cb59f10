/*
 * Kinds of online address, which VCard converts to and from text labels.
 */
package com.branezo.inky_secure.contact;

public enum AddressType {
    PREF, WORK, HOME, OTHER }
