package com.branezo.inky_secure.discovery;

////////////////////////////////////////////////////////////////////////

// An enum that holds the quality of a server
public enum ServerQuality {
    /**
     * Declared from no result through failure to best, so ordinal() rises with quality.
     */
    UNKNOWN,
    FAIL,
    POOR,
    GOOD,
}
