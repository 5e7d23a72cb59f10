/*
 * Holds a date and time split into int fields and keeps a reference to its owning Appointment.
 * parseJson fills the fields from a JSON object, and toString prints them as month/day/year
 * hour:minute with no zero padding.
 */
package com.branezo.inky_secure.calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DateTime {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    final Appointment appointment;

    public DateTime(Appointment a) {
        appointment = a;
    }

    public void parseJson(JSONObject root) throws JSONException {
        if (root == null)
            return;

        // A missing or JSON-null key becomes 0, while a null root leaves every field unchanged.
        year = root.isNull("year") ? 0 : root.getInt("year");
        month = root.isNull("month") ? 0 : root.getInt("month");
        day = root.isNull("day") ? 0 : root.getInt("day");
        hour = root.isNull("hour") ? 0 : root.getInt("hour");
        minute = root.isNull("minute") ? 0 : root.getInt("minute");
    }

    @Override
    public String toString() {
        return "" + month + "/" + day + "/" + year + " " + hour + ":" + minute;
    }

}
