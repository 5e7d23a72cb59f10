/*
 * Kinds of contact rows: email address entries and phone number entries.
 */
package com.branezo.inky_secure.contact;

public enum ContactType {
    EMAIL,
    PHONE
}
