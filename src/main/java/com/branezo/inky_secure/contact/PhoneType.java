/*
 * Kinds of phone number, which VCard converts to and from text labels.
 */
package com.branezo.inky_secure.contact;

public enum PhoneType {
    WORK, HOME, FAX, PAGER, MOBILE, OTHER }
