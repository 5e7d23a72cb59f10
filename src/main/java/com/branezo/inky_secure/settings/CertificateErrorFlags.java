/*
 * Reads a JSON object of certificate error flags into one boolean per flag.
 */
package com.branezo.inky_secure.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateErrorFlags
{
    public boolean noTrustedRoots;
    public boolean notValidYet;
    public boolean expired;
    public boolean verifyFailed;
    public boolean selfSigned;
    public boolean noTrustedIssuer;
    public boolean notCa;
    public boolean issuerSubjectMismatch;
    public boolean unsupported;
    public boolean commonNameMismatch;
    public boolean noCertChain;
    public boolean pathLengthExceeded;
    public boolean internalError;

    /**
     * A flag is true only when its key is present, not JSON null, and true. A missing or null key
     * gives false. A value that getBoolean cannot read as a boolean, such as a number, throws
     * JSONException. Note that "not_a_ca" maps to notCa and "pathlen" maps to pathLengthExceeded.
     */
    public CertificateErrorFlags(JSONObject errorFlags) throws JSONException
    {
        this.noTrustedRoots = !errorFlags.isNull("no_trusted_roots") &&
                errorFlags.getBoolean("no_trusted_roots");
        this.notValidYet = !errorFlags.isNull("not_valid_yet") &&
                errorFlags.getBoolean("not_valid_yet");
        this.expired = !errorFlags.isNull("expired") &&
                errorFlags.getBoolean("expired");
        this.verifyFailed = !errorFlags.isNull("verify_failed") &&
                errorFlags.getBoolean("verify_failed");
        this.selfSigned = !errorFlags.isNull("self_signed") &&
                errorFlags.getBoolean("self_signed");
        this.noTrustedIssuer = !errorFlags.isNull("no_trusted_issuer") &&
                errorFlags.getBoolean("no_trusted_issuer");
        this.notCa = !errorFlags.isNull("not_a_ca") &&
                errorFlags.getBoolean("not_a_ca");
        this.issuerSubjectMismatch = !errorFlags.isNull("issuer_subject_mismatch") &&
                errorFlags.getBoolean("issuer_subject_mismatch");
        this.unsupported = !errorFlags.isNull("unsupported") &&
                errorFlags.getBoolean("unsupported");
        this.commonNameMismatch = !errorFlags.isNull("common_name_mismatch") &&
                errorFlags.getBoolean("common_name_mismatch");
        this.noCertChain = !errorFlags.isNull("no_cert_chain") &&
                errorFlags.getBoolean("no_cert_chain");
        this.pathLengthExceeded = !errorFlags.isNull("pathlen") &&
                errorFlags.getBoolean("pathlen");
        this.internalError = !errorFlags.isNull("internal_error") &&
                errorFlags.getBoolean("internal_error");
    }
}
