/*
 * Stages of an account discovery request, from choosing an account to the added account.
 */
package com.branezo.inky_secure.discovery;

public enum DiscoveryPhase {
    UNKNOWN,
    SELECTING_ACCOUNT,
    READY_TO_START,
    OAUTH_DATA_REQ_SENT,
    OAUTH_AUTH_CODE_SENT,
    CLASSIFY_SENT,
    DISCOVER_REQUEST_SENT,
    FINDING_SERVERS,
    ACCOUNT_ADDED,
}
