/*
 * Lists the kinds of entry that FolderItem.type can hold.
 */
package com.branezo.inky_secure.mailbox;

enum MailboxType {
    UNIFIED_MAILBOX,
    ACCOUNT_INBOX,
    ACCOUNT_FOLDER
}
