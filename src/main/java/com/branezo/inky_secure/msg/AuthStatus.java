/*
 * Reads a JSON authentication result into two flags, signed and encrypted, each with an optional
 * RatingInfo that holds its detail.
 */
package com.branezo.inky_secure.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthStatus
{
    public AuthStatus(JSONObject jsonObj) throws JSONException
    {
        parse(jsonObj);
    }

    public void parse(JSONObject jsonObj) throws JSONException
    {
        // With null input every field keeps its default, false or null.
        if (jsonObj == null)
        {
            return;
        }

        // A flag is true only when its key holds a non-null true value; a missing or null key
        // gives false, and a value that is not a boolean makes getBoolean throw JSONException.
        signed = !jsonObj.isNull("signed") && jsonObj.getBoolean("signed");

        if (!jsonObj.isNull("signed_info"))
        {
            signedInfo = new RatingInfo(jsonObj.getJSONObject("signed_info"));
        }

        encrypted = !jsonObj.isNull("encrypted") && jsonObj.getBoolean("encrypted");

        if (!jsonObj.isNull("encrypted_info"))
        {
            encryptedInfo = new RatingInfo(jsonObj.getJSONObject("encrypted_info"));
        }

    }

    public  boolean    signed;     // signed
    public  RatingInfo signedInfo;
    public  boolean    encrypted;
    public  RatingInfo encryptedInfo;

}
