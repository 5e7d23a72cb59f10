/*
 * Parses one certificate of a chain from JSON and formats it as multi-line text.
 */
package com.branezo.inky_secure.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateInfo
{
    public String commonName;
    public String fingerprint;
    public int version;
    public String issuerText;
    public String subjectText;
    public float notBefore;
    public float notAfter;

    /**
     * All seven keys are required, and a missing key throws JSONException. The validity times are
     * read as doubles and narrowed to float, which keeps about seven significant digits; for
     * example, 1500000000.5 becomes 1.5E9, which is also how toString prints it.
     */
    public CertificateInfo(JSONObject chainInfo) throws JSONException
    {
        this.fingerprint = chainInfo.getString("fingerprint");
        this.version = chainInfo.getInt("version");
        this.commonName = chainInfo.getString("common_name");
        this.issuerText = chainInfo.getString("issuer_text");
        this.subjectText = chainInfo.getString("subject_text");
        this.notBefore = (float) chainInfo.getDouble("not_before");
        this.notAfter = (float) chainInfo.getDouble("not_after");
    }

    public String toString()
    {
        return "FingerPrint: " + fingerprint +
                "\nVersion: " + version +
                "\nCommon Name: " + commonName +
                "\nIssuer: " + issuerText +
                "\nSubject: " + subjectText +
                "\nNot Valid Before: " + Float.toString(notBefore) +
                "\nNot Valid After: " + Float.toString(notAfter) + '\n';
    }
}
