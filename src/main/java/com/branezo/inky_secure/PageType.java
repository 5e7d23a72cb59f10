/*
 * Page kinds stacked by InboxFragmentManager; UNDEFINED marks an empty stack, and names are saved,
 * so renames break restore.
 */
package com.branezo.inky_secure;

public enum PageType {
    UNDEFINED,
    HOME_PAGE,
    MESSAGE_LIST,
    BASIS_LIST,
    MESSAGE,
    CONTACT_LIST,
    CONTACT,
    SETTINGS,
    MAILBOX_SETTINGS,
    FOLDER_SETTINGS,
    GENERAL_SETTINGS,
    ACCOUNT_SETTINGS,
    MAP,
    ACCT_FOLDER_LIST,
    DRAFT_LIST,
    OUTBOX_LIST,
    CALENDAR_LIST,
    CALENDAR,
}
