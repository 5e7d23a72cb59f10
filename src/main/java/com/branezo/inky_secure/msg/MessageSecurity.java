/*
 * Parses a message's security summary from JSON: a pending flag, an overall AuthStatus and a
 * signing policy violation flag, with missing or null keys leaving the flags false and overall
 * null.
 */
package com.branezo.inky_secure.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSecurity
{
    public MessageSecurity (JSONObject jsonObj) throws JSONException
    {
        parse(jsonObj);
    }

    public void parse (JSONObject jsonObj) throws JSONException
    {
        if (jsonObj == null)
        {
            return;
        }

        pending = !jsonObj.isNull("pending") && jsonObj.getBoolean("pending");

        if (!jsonObj.isNull("overall"))
        {
            // A present overall object is parsed by AuthStatus, and its JSONException propagates
            // out of this parse.
            overall = new AuthStatus(jsonObj.getJSONObject("overall"));
        }

        signingPolicyViolation = !jsonObj.isNull("signing_policy_violation") && jsonObj.getBoolean("signing_policy_violation");
    }

    public boolean                  pending;
    public AuthStatus               overall;
    public boolean                  signingPolicyViolation;
}
