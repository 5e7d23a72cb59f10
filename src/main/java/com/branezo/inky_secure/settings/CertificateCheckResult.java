/*
 * Plain holder for one certificate check result. Its state starts at UNKNOWN until something else
 * assigns it.
 */
package com.branezo.inky_secure.settings;

import java.util.ArrayList;

public class CertificateCheckResult
{
    public String description;
    public CertificateInfo certificate;
    public VerificationState state = VerificationState.UNKNOWN;
    public int errorCode;
    public String hostname;
    public ArrayList<String> messages;
}
