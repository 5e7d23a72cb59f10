/*
 * Holds an appointment's recurrence data parsed from JSON: RRULE and DTSTART strings, a Recurrence
 * pattern, and lists of modified and deleted occurrence numbers. The constructor creates the lists
 * before calling parseJson, and parseJson clears and refills them, so a later call replaces the
 * lists instead of adding to them. toString prints each field on its own line.
 */
package com.branezo.inky_secure.calendar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecurrenceInfo {
    public String rrule;
    public String dtStart;
    public Recurrence pattern;
    public ArrayList<Integer> modifiedOccurrences;
    public ArrayList<Integer> deletedOccurrences;
    final Appointment appointment;

    public RecurrenceInfo(Appointment a, JSONObject root) throws JSONException {
        appointment = a;
        modifiedOccurrences = new ArrayList<>();
        deletedOccurrences = new ArrayList<>();
        parseJson(root);
    }

    public void parseJson(JSONObject root) throws JSONException {
        // A null root leaves every field as it was, which right after construction means null
        // strings, a null pattern and empty lists.
        if (root == null)
            return;

        rrule = root.isNull("RRULE") ? null : root.getString("RRULE");
        dtStart = root.isNull("DTSTART") ? null : root.getString("DTSTART");
        // The nested pattern object is parsed by the Recurrence constructor; a missing or null key
        // gives a null pattern.
        pattern = root.isNull("pattern") ? null : new Recurrence(root.getJSONObject("pattern"));

        modifiedOccurrences.clear();
        if (!root.isNull("modified_occurrences")) {
            JSONArray jArray = root.getJSONArray("modified_occurrences");
            // An element that cannot be read as an int makes getInt throw JSONException, which
            // ends the parse with this list partly filled.
            for (int k = 0; k < jArray.length(); k++)
                modifiedOccurrences.add(jArray.getInt(k));
        }

        deletedOccurrences.clear();
        if (!root.isNull("deleted_occurrences")) {
            JSONArray jArray = root.getJSONArray("deleted_occurrences");
            for (int k = 0; k < jArray.length(); k++)
                deletedOccurrences.add(jArray.getInt(k));
        }
    }

    @Override
    public String toString() {
        String output = "";
        output += "RRULE: " + (rrule == null ? "null" : rrule) + "\n";
        output += "DTSTART: " + (dtStart == null ? "null" : dtStart) + "\n";
        output += "patternInfo: " + (pattern == null ? "null" : pattern.toString()) + "\n";
        output += "modifiedOccur: " + modifiedOccurrences.toString() + "\n";
        output += "deletedOccur: " + deletedOccurrences.toString() + "\n";
        return output;
    }
}
