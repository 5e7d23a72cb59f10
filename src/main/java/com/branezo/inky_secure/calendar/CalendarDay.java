/*
 * Holds one day's state for a calendar display: the date, highlight and visibility flags, its
 * view, and that day's appointments, each mapped to its span.
 */
package com.branezo.inky_secure.calendar;

import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CalendarDay {

    public Calendar day;
    public boolean highlighted;
    public boolean visible;
    public View view;
    public ArrayList<Appointment> appointments = new ArrayList<Appointment>();        // all appointments for one day
    public HashMap<Appointment,AppointmentSpan> spanByAppointment = new HashMap<Appointment,AppointmentSpan>();
}
