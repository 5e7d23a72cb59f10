/*
 * Four recipient kinds; REPLY_ALL_CC is kept apart from plain CC.
 */
package com.branezo.inky_secure.composer;

public enum RecipientType {

    TO, CC, BCC, REPLY_ALL_CC
}
