package com.branezo.inky_secure.discovery;

////////////////////////////////////////////////////////////////////////

// Possible options for trusting a server
public enum TrustLevel {
    /**
     * Only TRUST_CERT servers are asked the certificate question in FoundServersPage.
     */
    TRUST_CERT,
    TRUST_HOST,
}
