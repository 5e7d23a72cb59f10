/*
 * Holds a named group of appointments read from JSON. parseJson takes the group name and, when
 * "appointment_list" is present and not null, builds one Appointment per entry, passing along the
 * caller's open mode. It appends to the existing list, so calling it twice adds the same entries
 * twice.
 */
package com.branezo.inky_secure.calendar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentGroup {
    public String name;

    public ArrayList<Appointment> appointments;

    public AppointmentGroup() {
        appointments = new ArrayList<Appointment>();
    }

    public void parseJson(JSONObject g, int openMode) throws JSONException {
        if (g != null) {

            name = g.getString("appointment_name");

            if (!g.isNull("appointment_list")) {
                JSONArray appointmentList = g.getJSONArray("appointment_list");
                for (int j = 0; j < appointmentList.length(); j++) {
                    // Each list element is read as a string and parsed again, so every entry must
                    // be JSON object text.
                    JSONObject appointmentObj = new JSONObject(appointmentList.getString(j));
                    Appointment appointment = new Appointment(appointmentObj, openMode);
                    appointments.add(appointment);
                }
            }
        }
    }
}
