package com.branezo.inky_secure.msg;

/**
 * Defines the interface to learn that the mailbox settings were saved.
 */
public interface MailboxSaveListener {
    /**
     * Mailbox saved callback function.
     * @param mailboxUuid the uuid of the saved mailbox
     */
    public void onMailboxSaved(String mailboxUuid);
}
