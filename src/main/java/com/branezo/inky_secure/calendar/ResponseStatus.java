/*
 * Describes one meeting response option parsed from JSON: which MeetingResponse it is, whether it
 * is allowed, an action string, and the names of required and optional parameters. parseJson
 * clears and refills both lists, and a null root changes nothing.
 */
package com.branezo.inky_secure.calendar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseStatus {
    public MeetingResponse response;
    public boolean allowed;
    public String action;
    public ArrayList<String> requiredParams;
    public ArrayList<String> optionalParams;
    final Appointment appointment;

    public ResponseStatus(Appointment a) {
        appointment = a;
        requiredParams = new ArrayList<>();
        optionalParams = new ArrayList<>();
    }

    public void parseJson(JSONObject root) throws JSONException {
        if (root != null) {
            // A missing or null response becomes MeetingResponse.UNKNOWN; any other string goes
            // through MeetingResponse.fromValue.
            response = root.isNull("response") ? MeetingResponse.UNKNOWN : MeetingResponse.fromValue(root.getString("response"));
            // A missing or null value counts as not allowed; getBoolean runs only when a value is
            // present.
            allowed = !root.isNull("allowed") && root.getBoolean("allowed");
            action = root.isNull("action") ? null : root.getString("action");

            requiredParams.clear();
            if (!root.isNull("required_params")) {
                JSONArray jArray = root.getJSONArray("required_params");
                for (int k = 0; k < jArray.length(); k++)
                    requiredParams.add(jArray.getString(k));
            }

            optionalParams.clear();
            if (!root.isNull("optional_params")) {
                JSONArray jArray = root.getJSONArray("optional_params");
                for (int k = 0; k < jArray.length(); k++)
                    optionalParams.add(jArray.getString(k));
            }
        }
    }
}
