/*
 * Verification outcomes; a new CertificateCheckResult starts in UNKNOWN.
 */
package com.branezo.inky_secure.settings;

public enum VerificationState
{
    UNKNOWN,
    WAITING,
    GOOD,
    POLICY_VIOLATION,
    DISABLED,
    AUTH_FAIL,
    OAUTH_FAIL,
    AUTH_PROBLEM,
    CERT_FAIL,
    DEFERRED,
    GENERAL_FAIL;
}
