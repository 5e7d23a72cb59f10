package com.branezo.inky_secure.msg;

/**
 * Defines the interface to learn that the mailbox was removed.
 */
public interface MailboxRemoveListener {
    /**
     * Mailbox removed callback function.
     */
    public void onMailboxRemoved();
}
