package com.branezo.inky_secure.discovery;

////////////////////////////////////////////////////////////////////////

// List of possible discovery related events that the client might respond to
public enum DiscoveryEvent {
    UNKNOWN,
    DUPLICATE,
    /**
     * FoundServersPage acts on QUESTIONS, DISCOVERY_SUCCESS, DISCOVERY_FAILURE and
     * NO_MORE_QUESTIONS; any other event only refreshes its list.
     */
    QUESTIONS,
    CLASSIFY_RESULT,
    HELP,
    DISCOVERY_RESULT,
    DISCOVERY_FAILURE,
    DISCOVERY_SUCCESS,
    REPROBE,
    NO_MORE_QUESTIONS,
    OAUTH_DATA,
    OAUTH_TOKENS,
    ;

}
