/*
 * Where a search applies: nowhere, search results only, or results with the mailbox or account.
 */
package com.branezo.inky_secure.msg;

public enum SearchScope {
    NONE,
    SEARCH_ONLY,
    SEARCH_AND_MAILBOX,
    SEARCH_AND_ACCOUNT
}
