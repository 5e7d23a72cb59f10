/*
 * Enumerates four message kinds: normal messages, settings drafts, IMAP drafts and outbox
 * messages.
 */
package com.branezo.inky_secure.msg;

public enum MessageType {

    NORMAL_MSG,
    SETTINGS_DRAFT,
    IMAP_DRAFT,
    OUTBOX_MSG;

}
