/*
 * Values that classify how an appointment lies relative to one calendar day.
 */
package com.branezo.inky_secure.calendar;

public enum AppointmentSpan {

    NO_APPT,
    ONLY_TODAY,
    STARTS_TODAY,
    ENDS_TODAY,
    DURING_APPT
}
